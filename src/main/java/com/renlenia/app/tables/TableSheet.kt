/*
 * Holds a named sheet's rows and the (row, column) pairs flagged as formulas.
 */
package com.renlenia.app.tables

data class TableSheet(
    val name: String,
    val rows: List<TableRow>,
    val formulas: Set<Pair<Int, Int>> = emptySet()
) { fun formula(row: Int, column: Int) = row to column in formulas }
