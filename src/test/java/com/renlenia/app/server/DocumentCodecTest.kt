/*
 * Checks DocumentCodec's JSON form of a timesheet and that its hash depends on the content rather
 * than the key order. It also checks that a bom document is accepted only when it has all three of
 * its tables.
 */
package com.renlenia.app.server

import com.renlenia.app.timesheet.Timesheet
import com.renlenia.app.timesheet.TimesheetPerson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentCodecTest {
    private val sheet = Timesheet(
        "5f0c2a4e-8d1b-4c3a-9e2f-1a2b3c4d5e6f", "Участок", 2025, 3,
        listOf(TimesheetPerson("p1", "Иванов"), TimesheetPerson("p2", "Петров")),
        mapOf("p1/1" to "8", "p2/2" to "Б"),
    )

    @Test
    fun timesheetRoundTripsAndHashesByContent() {
        val encoded = DocumentCodec.encode(sheet)
        assertEquals("timesheet", encoded.getString("kind"))
        // Decoded from a reparsed string, so the round trip goes through text.
        assertEquals(sheet, DocumentCodec.decode(JSONObject(encoded.toString())))
        // Same content in another key order (as a download may bring it) hashes the same.
        val reordered = DocumentCodec.encode(sheet.copy(hours = mapOf("p2/2" to "Б", "p1/1" to "8")))
        assertEquals(DocumentCodec.hash(encoded), DocumentCodec.hash(reordered))
        // Changing one cell changes the hash.
        assertNotEquals(DocumentCodec.hash(encoded), DocumentCodec.hash(DocumentCodec.encode(sheet.put("p1", 3, "4"))))
    }

    @Test
    fun bomNeedsItsTables() {
        // Empty strings are enough for each table field.
        val bom = DocumentCodec.base(sheet.id, "Ведомость", "bom").put("rowsCsv", "").put("packagesCsv", "").put("catalogTsv", "")
        DocumentCodec.validateBom(bom)
        // A copy without catalogTsv is refused.
        assertThrows(Exception::class.java) { DocumentCodec.validateBom(JSONObject(bom.toString()).apply { remove("catalogTsv") }) }
        // A timesheet document is refused too.
        assertThrows(Exception::class.java) { DocumentCodec.validateBom(DocumentCodec.encode(sheet)) }
    }
}
