/*
 * Round-trips timesheets through TimesheetCodec, including duplicate person names, a title with =,
 * : and #, and an empty list, and expects IllegalArgumentException for an unknown version or the
 * same sheet encoded twice.
 */
package com.renlenia.app.timesheet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TimesheetCodecTest {
    @Test
    fun roundTripsSheetsAndRejectsUnknownVersionsAndDuplicates() {
        val first = TimesheetRules.create("Участок = 1: #", 2025, 3, listOf("Иванов", "Иванов")).let {
            it.put(it.people[0].id, 1, "8").put(it.people[1].id, 31, "Б")
        }
        val second = TimesheetRules.create("Склад", 2024, 2, listOf("Петров"))
        assertEquals(listOf(first, second), TimesheetCodec.decode(TimesheetCodec.encode(listOf(first, second))))
        assertEquals(emptyList<Timesheet>(), TimesheetCodec.decode(TimesheetCodec.encode(emptyList())))
        assertThrows(IllegalArgumentException::class.java) { TimesheetCodec.decode("version=2\ncount=0") }
        assertThrows(IllegalArgumentException::class.java) { TimesheetCodec.encode(listOf(first, first)) }
    }
}
