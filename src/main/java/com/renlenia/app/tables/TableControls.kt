/*
 * Builds Compose pickers for choosing a column or a sheet, plus a one-line row preview. Each
 * column label joins the letter from SimpleXlsx.column with that column's text in the chosen
 * header row. ColumnPicker turns the chosen label back into a column index, using -1 for "no
 * column".
 */
package com.renlenia.app.tables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.Picker

fun columnLabel(sheet: TableSheet, header: Int, column: Int): String {
    val letter = SimpleXlsx.column(column)
    // A header index outside the rows gives an empty value, which is shown as "без заголовка"; the
    // text is cut to 55 characters.
    val value = sheet.rows.getOrNull(header)?.cell(column).orEmpty()
    return "$letter · ${value.ifBlank { "без заголовка" }.take(55)}"
}

fun columnOptions(sheet: TableSheet, header: Int): List<String> {
    // The widest row sets the column count; with no rows it falls back to 1, so column A is still
    // offered.
    val width = sheet.rows.maxOfOrNull { it.cells.size } ?: 1
    return (0 until width).map { columnLabel(sheet, header, it) }
}

@Composable
fun ColumnPicker(label: String, sheet: TableSheet, header: Int, selected: Int, optional: Boolean = false, onChange: (Int) -> Unit) {
    val options = columnOptions(sheet, header)
    // A negative or out-of-range index shows the "Нет столбца" placeholder.
    val current = if (selected < 0) "Нет столбца" else options.getOrElse(selected) { "Нет столбца" }
    val all = if (optional) listOf("Нет столбца") + options else options
    Picker(label, current, all) { choice ->
        onChange(if (choice == "Нет столбца") -1 else options.indexOf(choice))
    }
}

@Composable
fun SheetPicker(book: TableBook, selected: Int, onChange: (Int) -> Unit) {
    // Hidden for zero or one sheet; otherwise selected must be a valid index, or the lookup
    // throws.
    if (book.sheets.size <= 1) return
    Picker("Лист Excel", book.sheets[selected].name, book.sheets.map { it.name }) { name ->
        onChange(book.sheets.indexOfFirst { it.name == name })
    }
}

@Composable
fun RowPreview(row: TableRow) {
    // Shows at most the first six cells, each cut to 40 characters.
    Text(
        text = "Строка ${row.number}: ${row.cells.take(6).joinToString(" · ") { it.take(40) }}",
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        style = MaterialTheme.typography.bodySmall
    )
}
