/*
 * Holds a workbook as an ordered list of sheets.
 */
package com.renlenia.app.tables

data class TableBook(val sheets: List<TableSheet>)
