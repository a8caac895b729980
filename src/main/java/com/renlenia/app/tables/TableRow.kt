/*
 * A numbered row whose cells read as trimmed text and as empty when out of range.
 */
package com.renlenia.app.tables

data class TableRow(val number: Int, val cells: List<String>) {
    fun cell(column: Int): String = cells.getOrElse(column) { "" }.trim()
}
