/*
 * Describes a worksheet's cell rows, column widths, frozen rows and columns (one frozen row by
 * default) and merged ranges.
 */
package com.renlenia.app.tables

data class XlsxSheet(
    val name: String,
    val rows: List<List<XlsxCell>>,
    val widths: List<Double>,
    val frozenRows: Int = 1,
    val frozenColumns: Int = 0,
    val merges: List<String> = emptyList()
)
