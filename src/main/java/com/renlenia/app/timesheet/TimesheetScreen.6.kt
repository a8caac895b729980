package com.renlenia.app.timesheet

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.FieldCard
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.numericKeyboard
import com.renlenia.app.tables.TableBook

// Body of the timesheet creation content: a title row with a cancel button, the
// title, month and year inputs, the import button, the sheet card, the names field
// with its count and duplicate warning, a notice, and the save button.
private val namesLabel: @Composable () -> Unit = { Text("Сотрудники (каждый с новой строки)") }

@Composable
fun createTimesheetContent(
    title: MutableState<String>, year: MutableState<String>, monthIndex: MutableState<Int>,
    names: MutableState<String>, onSave: (TimesheetPayload) -> Unit, onBack: () -> Unit,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, importing: MutableState<Boolean>,
    importedBook: MutableState<TableBook?>, sheetIndex: MutableState<Int>,
    selectedRow: MutableState<Int>, selectedColumn: MutableState<Int>, importError: MutableState<String>
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Новый табель", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onBack, content = cancelLabel)
        }
        // weight(1f) gives the scrolling area only the height left over, keeping the title row and
        // save button always on screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(createTimesheetLambda156(title), { value: String -> createTimesheetLambda191(title, value) }, Modifier.fillMaxWidth(), label = titleLabel, singleLine = true)
            // The value read from monthIndex is treated as 1-based: 1 selects months[0], so it
            // must stay within 1..months.size or the lookup throws.
            Picker("Месяц", TimesheetRules.months[createTimesheetLambda164(monthIndex) - 1], TimesheetRules.months) { value: String -> createTimesheetLambda193(monthIndex, value) }
            OutlinedTextField(createTimesheetLambda168(year), { value: String -> createTimesheetLambda195(year, value) }, Modifier.fillMaxWidth().numericKeyboard(), label = yearLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // Disabled while importing is set, so the file picker cannot be opened again before
            // the current import finishes.
            OutlinedButton({ createTimesheetLambda197(launcher) }, Modifier.fillMaxWidth().testTag("timesheet_import_names"), enabled = !createTimesheetLambda174(importing)) { createTimesheetLambda199(importing) }
            // The sheet card appears only once a book is imported; sheetIndex must be a valid
            // index into its sheets.
            createTimesheetLambda177(importedBook)?.let { book ->
                val sheet = book.sheets[createTimesheetLambda180(sheetIndex)]
                FieldCard { createTimesheetLambda214(book, sheet, names, sheetIndex, selectedRow, selectedColumn, importedBook, importError) }
            }
            OutlinedTextField(createTimesheetLambda160(names), { value: String -> createTimesheetLambda216(names, value) }, Modifier.fillMaxWidth().testTag("timesheet_names"), label = namesLabel, minLines = 5, maxLines = 12)
            // Lines are trimmed and blank ones dropped before counting, so "Иванов\n\n Петров "
            // counts 2 employees.
            val employees = createTimesheetLambda160(names).lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            Text("Сотрудников: ${employees.size}", style = MaterialTheme.typography.bodySmall)
            // Duplicates are compared after trimming and only produce a warning; they do not block
            // saving.
            if (employees.distinct().size != employees.size) Text("Совпадающие фамилии будут отдельными строками. Уточните ФИО, если это разные люди.", style = MaterialTheme.typography.bodySmall)
            // The notice shows only for a non-blank import error.
            if (createTimesheetLambda171(importError).isNotBlank()) Notice(createTimesheetLambda171(importError), true)
        }
        // The button sits outside the scrolling column, so it stays reachable however long the
        // names list grows.
        Button({ createTimesheetLambda227(this, onSave, title, year, monthIndex, names, importError) }, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("timesheet_save_new"), content = saveLabel)
    }
}

private val titleLabel: @Composable () -> Unit = { Text("Название") }
