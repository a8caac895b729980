/*
 * Checks the table reading in TableData.read and the SimpleXlsx writer: column letters, an xlsx
 * round trip through both, delimited text with varied separators, encodings and quotes, and the
 * rejection of old Excel and oversized input.
 */
package com.renlenia.app.tables

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TableDataTest {
    private fun read(bytes: ByteArray, name: String) = TableData.read(ByteArrayInputStream(bytes), name)

    @Test
    fun columnLettersAreZeroBased() {
        // Index 0 is A and 25 is Z; 26 rolls over to AA, 32 is AG (26 + 6), 701 is ZZ (26 + 26·26
        // − 1) and 702 starts three letters at AAA.
        assertEquals(listOf("A", "Z", "AA", "AG", "ZZ", "AAA"), listOf(0, 25, 26, 32, 701, 702).map(SimpleXlsx::column))
    }

    @Test
    fun simpleXlsxReadsBackWithTextNumbersAndFormulas() {
        val out = ByteArrayOutputStream()
        SimpleXlsx.write(listOf(
            XlsxSheet("Табель", listOf(
                listOf(XlsxCell(text = "Фамилия & <ФИО>", style = 1), XlsxCell(text = "Часы", style = 1)),
                listOf(XlsxCell(text = "Иванов", style = 5), XlsxCell(number = BigDecimal("7.50"), style = 3)),
                listOf(XlsxCell(text = "", style = 4), XlsxCell(number = BigDecimal("7.5"), formula = "SUM(B2:B2)", style = 4))
            ), listOf(20.0, 8.0), frozenRows = 1, frozenColumns = 1, merges = listOf("A1:B1")),
            XlsxSheet("Второй", listOf(listOf(XlsxCell(text = "x"))), emptyList())
        ), out)
        val book = read(out.toByteArray(), "")
        assertEquals(listOf("Табель", "Второй"), book.sheets.map { it.name })
        val sheet = book.sheets[0]
        // Read back, 7.50 becomes "7.5", escaped characters return as typed, row numbers start at
        // 1, and the formula cell is reported as row 3, column index 1.
        assertEquals(listOf(listOf("Фамилия & <ФИО>", "Часы"), listOf("Иванов", "7.5"), listOf("", "7.5")), sheet.rows.map { it.cells })
        assertEquals(listOf(1, 2, 3), sheet.rows.map { it.number })
        assertEquals(setOf(3 to 1), sheet.formulas)
    }

    @Test
    fun textFilesDetectSeparatorEncodingAndQuotes() {
        // The byte order mark must be dropped, the semicolon detected as separator, a quoted field
        // may hold it, doubled quotes collapse to one, and "7,5" stays text.
        val utf8 = "\uFEFFФИО;Часы\r\n\"Иванов; И.\";8\r\n\"Петров \"\"мл.\"\"\";7,5".toByteArray()
        assertEquals(listOf(listOf("ФИО", "Часы"), listOf("Иванов; И.", "8"), listOf("Петров \"мл.\"", "7,5")), read(utf8, "list.csv").sheets[0].rows.map { it.cells })
        // The same words in windows-1251 with tabs must still decode, so encoding and the tab
        // separator are expected to be detected.
        val cp1251 = "ФИО\tЧасы\nСидоров\t8\n".toByteArray(charset("windows-1251"))
        assertEquals(listOf("Сидоров", "8"), read(cp1251, "list.txt").sheets[0].rows[1].cells)
        assertEquals(listOf("a", "b,c"), read("a,\"b,c\"".toByteArray(), "x.csv").sheets[0].rows[0].cells)
        assertEquals(listOf("Один столбец"), read("Один столбец\n".toByteArray(), "x.csv").sheets[0].rows[0].cells)
    }

    @Test
    fun rejectsOldExcelAndOversizedInput() {
        val xls = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0, 0)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { read(xls, "old.xls") }.message!!.contains(".xls"))
        // limited accepts input exactly as long as the limit, 3 of 3 bytes, and throws as soon as
        // there is one byte more.
        assertEquals(3, TableData.limited(ByteArrayInputStream(ByteArray(3)), 3).size)
        assertThrows(IllegalArgumentException::class.java) { TableData.limited(ByteArrayInputStream(ByteArray(4)), 3) }
    }
}
