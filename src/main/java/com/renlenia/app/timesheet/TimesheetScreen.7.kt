package com.renlenia.app.timesheet

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import android.net.Uri
import com.renlenia.app.design.Picker
import com.renlenia.app.tables.ColumnPicker
import com.renlenia.app.tables.RowPreview
import com.renlenia.app.tables.SheetPicker
import com.renlenia.app.tables.TableBook
import com.renlenia.app.tables.TableFiles
import com.renlenia.app.tables.TableSheet

private fun onNameChanged(nameInput: MutableState<String>, it: String) {
    setNameInput(nameInput, it.take(180))
}

private fun onMonthSelected(month: MutableState<Int>, it: String) {
    // Months are stored 1-based, so the first label gives 1; a label not in TimesheetRules.months
    // gives 0.
    setMonth(month, TimesheetRules.months.indexOf(it) + 1)
}

private fun onYearChanged(yearText: MutableState<String>, it: String) {
    setYearText(yearText, it.take(4))
}

private fun launchFilePicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(TableFiles.types)
}

@Composable
private fun RowScope.FilePickerLabel(readingFile: MutableState<Boolean>) {
    Text(if (isReadingFile(readingFile)) "Читаю файл…" else "Загрузить фамилии из Excel / CSV")
}

@Composable
private fun ColumnScope.FieldCardContent(
    book: TableBook,
    sheet: TableSheet,
    fileText: MutableState<String>,
    sheetIndex: MutableState<Int>,
    rowIndex: MutableState<Int>,
    columnIndex: MutableState<Int>,
    loadedBook: MutableState<TableBook?>,
    error: MutableState<String>
) {
    SheetPicker(book, getSheetIndex(sheetIndex)) { onSheetPicked(book, sheetIndex, rowIndex, columnIndex, it) }
    ColumnPicker(
        label = "Столбец фамилии / ФИО",
        sheet = sheet,
        row = 0,
        columnIndex = getColumnIndex(columnIndex),
        onSelect = { onColumnPicked(columnIndex, it) }
    )
    // Only the first 30 rows are offered. Each label starts with the row number, so `indexOf` can
    // map a chosen label back to its position.
    val rowChoices = sheet.rows.take(30).map { row ->
        val cells = row.cells.joinToString(" · ")
        "Строка ${row.number}: ${cells.take(65)}"
    }
    val selectedRow = getRowIndex(rowIndex)
    Picker(
        title = "Первая строка с человеком",
        selected = rowChoices.getOrElse(selectedRow) { rowChoices.first() },
        options = rowChoices,
        onSelect = { onFirstRowPicked(rowChoices, rowIndex, it) }
    )
    // Previews up to four rows starting at the chosen first row.
    sheet.rows.drop(getRowIndex(rowIndex)).take(4).forEach { row ->
        RowPreview(row)
    }
    // Rebuilt only when sheet or fileText changes. Row and column are read from their states at
    // click time, so current picks are used.
    val onCreate = remember(sheet, fileText) {
        { onCreateClick(sheet, rowIndex, columnIndex, fileText, loadedBook, error) }
    }
    Button(onCreate, Modifier.fillMaxWidth()) { Text("Взять фамилии из таблицы") }
}

private fun onSheetPicked(book: TableBook, sheetIndex: MutableState<Int>, rowIndex: MutableState<Int>, columnIndex: MutableState<Int>, index: Int) {
    setSheetIndex(sheetIndex, index)
    // Row 0 feeds the column labels, so on a sheet with more than one row the first person row
    // defaults to 1. Switching sheets resets the column to 0 because old indexes may not exist.
    setRowIndex(rowIndex, if (book.sheets[index].rows.size > 1) 1 else 0)
    setColumnIndex(columnIndex, 0)
}

private fun onColumnPicked(columnIndex: MutableState<Int>, it: Int) {
    setColumnIndex(columnIndex, it)
}

private fun onFirstRowPicked(rowChoices: List<String>, rowIndex: MutableState<Int>, label: String) {
    setRowIndex(rowIndex, rowChoices.indexOf(label))
}

/**
 * On success the names replace the text field, one per line. The loaded book is cleared and the
 * error reset; on failure the text is kept.
 */
private fun onCreateClick(sheet: TableSheet, rowIndex: MutableState<Int>, columnIndex: MutableState<Int>, fileText: MutableState<String>, loadedBook: MutableState<TableBook?>, error: MutableState<String>) {
    runCatching {
        TimesheetRules.names(sheet, getRowIndex(rowIndex), getColumnIndex(columnIndex)).joinToString("\n")
    }.onSuccess {
        setFileText(fileText, it)
        setLoadedBook(loadedBook, null)
        setError(error, "")
    }.onFailure { setError(error, it.message.orEmpty()) }
}

private fun onFileTextChanged(fileText: MutableState<String>, it: String) {
    // Pasted or loaded text is capped at 55000 characters.
    setFileText(fileText, it.take(55000))
}

private fun trimText(it: String) = it.trim()
private fun isNotEmptyText(it: String) = it.isNotEmpty()

private fun submitTimesheet(onCreate: (Timesheet) -> Unit, nameInput: MutableState<String>, yearText: MutableState<String>, month: MutableState<Int>, fileText: MutableState<String>, error: MutableState<String>) {
    runCatching {
        TimesheetRules.create(
            name = getNameInput(nameInput),
            year = getYearText(yearText).toIntOrNull() ?: throw IllegalArgumentException("Год: введите целое число"),
            month = getMonth(month),
            lines = getFileText(fileText).lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        )
    }.onSuccess(onCreate).onFailure { setError(error, it.message.orEmpty()) }
}

private fun setFirstText(state: MutableState<String>, value: String) { state.value = value }
private fun setSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setThirdText(state: MutableState<String>, value: String) { state.value = value }
private fun setFourthText(state: MutableState<String>, value: String) { state.value = value }
private fun setCellValues(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }
private fun setCellTarget(state: MutableState<TimesheetCellTarget?>, value: TimesheetCellTarget?) { state.value = value }
private fun setEditedText(state: MutableState<String>, value: String) { state.value = value }
private fun setNameInput(state: MutableState<String>, value: String) { state.value = value }
private fun setFileText(state: MutableState<String>, value: String) { state.value = value }
private fun setYearText(state: MutableState<String>, value: String) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun setLoadedBook(state: MutableState<TableBook?>, value: TableBook?) { state.value = value }
