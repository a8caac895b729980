/*
 * Checks ExportIdentity: how export file names are built from kind, title, extension and time, and
 * how text gets the made-with signature. The expected time is formatted with the same pattern and
 * default time zone as the name, so the test holds in any zone.
 */
package com.renlenia.app.export

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExportIdentityTest {
    @Test
    fun namesFilesFromKindAndSafeTitleAndRejectsBadExtensions() {
        val time = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date(0))
        // The title is trimmed and its spaces and slash become underscores, giving "Замер_3_4".
        assertEquals("Карточка_Замер_3_4_$time.pdf", ExportIdentity.fileName("Карточка", " Замер 3/4 ", "pdf", 0))
        // When the title equals the kind, it is not repeated in the name.
        assertEquals("Ведомость_$time.xlsx", ExportIdentity.fileName("Ведомость", "Ведомость", "xlsx", 0))
        // An extension with a slash is rejected.
        assertThrows(IllegalArgumentException::class.java) { ExportIdentity.fileName("Карточка", "", "p/df", 0) }
        val signed = ExportIdentity.text("Отчёт")
        assertEquals("Отчёт\n\n${ExportIdentity.MADE_WITH}", signed)
        // Signing text that already ends with the signature returns it unchanged.
        assertEquals(signed, ExportIdentity.text(signed))
    }
}
