/*
 * Checks the timesheet rules: normalising typed cells, month lengths and weekends, moving to the
 * next cell, taking names from an imported sheet, and creating and editing a sheet. Rejections are
 * expected as IllegalArgumentException, and some cases inspect its message.
 */
package com.renlenia.app.timesheet

import com.renlenia.app.tables.TableRow
import com.renlenia.app.tables.TableSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TimesheetRulesTest {
    /**
     * Fails the test when nothing is thrown; otherwise returns the message, or an empty string if
     * it has none.
     */
    private fun fails(block: () -> Unit): String = assertThrows(IllegalArgumentException::class.java) { block() }.message.orEmpty()

    @Test
    fun cellInputKeepsHoursAndMarksAndRejectsTheRest() {
        assertEquals("8", TimesheetCellInput.canonical("8,"))
        // Padding is trimmed, the comma becomes a dot and trailing zeros go: " 10,50 " gives
        // "10.5" and "8," gives "8".
        assertEquals("10.5", TimesheetCellInput.canonical(" 10,50 "))
        assertEquals("В", TimesheetCellInput.canonical("в"))
        assertEquals("", TimesheetCellInput.canonical(""))
        assertTrue(fails { TimesheetCellInput.canonical("24,5") }.contains("от 0 до 24"))
        listOf(",", "8,123", "abc", "-1").forEach { fails { TimesheetCellInput.canonical(it) } }
    }

    @Test
    fun monthsWeekendsAndNavigation() {
        assertEquals(29, TimesheetRules.days(2024, 2))
        // 2100 is divisible by 100 but not by 400, so February has 28 days; 1899 is rejected as a
        // year.
        assertEquals(28, TimesheetRules.days(2100, 2))
        assertEquals(30, TimesheetRules.days(2025, 4))
        fails { TimesheetRules.days(1899, 1) }
        assertTrue(TimesheetRules.weekend(2025, 3, 1))
        assertEquals(false, TimesheetRules.weekend(2025, 3, 3))
        // next(0, 5, 2) moves down to row 1 in the same column 5, while next(1, 5, 2) has no row
        // left and gives null.
        assertEquals(TimesheetCellTarget(1, 5), TimesheetNavigation.next(0, 5, 2))
        assertNull(TimesheetNavigation.next(1, 5, 2))
    }

    @Test
    fun namesComeFromTheChosenColumnWithoutBlanksOrFormulas() {
        val rows = listOf(TableRow(1, listOf("№", "ФИО")), TableRow(2, listOf("1", " Иванов ")), TableRow(3, listOf("2", "")), TableRow(4, listOf("3", "Петров")))
        // The header "ФИО" is left out, " Иванов " is trimmed and the blank third row dropped.
        assertEquals(listOf("Иванов", "Петров"), TimesheetRules.names(TableSheet("Лист1", rows), 1, 1))
        // A formula in that column at row 4 must reject the import, with the row named in the
        // message.
        assertTrue(fails { TimesheetRules.names(TableSheet("Лист1", rows, setOf(4 to 1)), 1, 1) }.contains("строке 4"))
        assertEquals("Нет фамилий", fails { TimesheetRules.names(TableSheet("Лист1", rows), 1, 5) })
    }

    @Test
    fun createValidatesAndSheetKeepsCellsAndTotals() {
        fails { TimesheetRules.create(" ", 2025, 3, listOf("Иванов")) }
        fails { TimesheetRules.create("Табель", 2025, 3, emptyList()) }
        fails { TimesheetRules.create("Табель", 2025, 3, List(301) { "Сотрудник $it" }) }
        val sheet = TimesheetRules.create(" Табель ", 2025, 4, listOf("Иванов"))
        val id = sheet.people[0].id
        val filled = sheet.put(id, 1, "8").put(id, 2, "в").put(id, 3, "7,5").put(id, 3, "7.5")
        assertEquals("Табель", sheet.title)
        // Only numbers add up: 8 + 7.5 = 15.5, the mark В counts nothing, and writing day 3 twice
        // keeps one value under the key "id/day".
        assertEquals("15.5", filled.total(id).toPlainString())
        assertEquals(mapOf("$id/1" to "8", "$id/2" to "В", "$id/3" to "7.5"), filled.hours)
        // Putting an empty value removes the key rather than storing "".
        assertEquals(filled.copy(hours = filled.hours - "$id/1"), filled.put(id, 1, ""))
        // April has 30 days, so day 31 fails, as does a person id not on the sheet.
        fails { sheet.put(id, 31, "8") }
        fails { sheet.put("other", 1, "8") }
    }
}
