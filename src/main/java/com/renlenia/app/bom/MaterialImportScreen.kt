/*
 * Drives a two-phase import of material rows from a spreadsheet file into the workspace's bill of
 * materials. In the first phase the user opens a file, picks a sheet, a header row and a column
 * for each field, then builds staged rows from them. In the second phase each staged row can be
 * matched to a catalog item through a full-screen catalog picker and then an editor, and all
 * included rows are appended to the workspace in one snapshot update. Every step reads and writes
 * the shared holders in `workspace.importState`, so the file loader, the row items and this screen
 * all see one state. Back navigation while rows are staged asks for confirmation before the import
 * state is cleared.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.R
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.tables.SimpleXlsx
import com.renlenia.app.tables.TableFiles
import kotlinx.coroutines.launch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button and dialog contents are defined once at file level and passed below as `content`, `title`
 * or `text` lambdas.
 */
private val checkAndMatchRowsButton: @Composable RowScope.() -> Unit = {
    Text("Проверить и сопоставить строки")
}

private val chooseOtherTableButton: @Composable RowScope.() -> Unit = {
    Text("Выбрать другую таблицу / столбцы")
}

private val quantityAndSizesButton: @Composable RowScope.() -> Unit = {
    Text("Количество / размеры")
}

private val backToImportButton: @Composable RowScope.() -> Unit = {
    Text("Назад к импорту")
}

private val resetImportButton: @Composable RowScope.() -> Unit = {
    Text("Сбросить импорт")
}

private val continueCheckButton: @Composable RowScope.() -> Unit = {
    Text("Продолжить проверку")
}

private val exitImportCheckText: @Composable () -> Unit = {
    Text("Выйти из проверки импорта?")
}

private val unmatchedRowsText: @Composable () -> Unit = {
    Text("Сопоставления ещё не добавлены в ведомость. Они будут сброшены; сама ведомость сохранится.")
}

/** Rows of an Excel/CSV table: map the columns, match each row to a catalog item, then add the confirmed rows to the BOM. */
@Composable
fun MaterialImportScreen(workspace: BomWorkspace, onDone: () -> Unit) {
    // The holders live on the workspace, not in this composable, so the loader, the row items and
    // the dialogs below all write to the same state.
    val state = workspace.importState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var leaving by remember { mutableStateOf(false) }
    // The lookup is rebuilt only when the catalog list instance changes. With duplicate ids
    // `associateBy` keeps the last item.
    val byId = remember(workspace.catalog) { workspace.catalog.associateBy { it.id } }
    // `OpenDocument` gives a null uri when the picker is cancelled, and then nothing is loaded.
    // The load runs in the composition's coroutine scope, so it is cancelled if the screen leaves
    // composition.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch { loadMaterialBook(state.reading, state.error, context, uri, state.book, state.sheetIndex, state.header, state.columns, state.staged) }
    }
    // Clears the file, staged rows, error and any open picker or editor, but leaves sheet index,
    // header row and column choices as they were until the next load sets them.
    fun reset() { state.book.value = null; state.staged.value = null; state.error.value = ""; state.pickRow.value = null; state.editSource.value = null; state.editItem.value = null }
    val book = state.book.value
    val staged = state.staged.value
    // Enabled only while rows are staged. Back then opens the exit confirmation; otherwise back is
    // handled normally.
    BackHandler(staged != null) { leaving = true }
    Column(Modifier.fillMaxSize()) {
        ToolHeading("Материалы из Excel / CSV", "material_import")
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Notice(stringResource(R.string.ui_import_help))
            if (state.reading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.error.value.isNotBlank()) Notice(state.error.value, true)
            // A null `staged` means the setup phase; any list, even an empty one, switches the
            // screen to review.
            if (staged == null) {
                // Disabled while a load is running, so a second file cannot be opened over one in
                // progress.
                Button({ open.launch(TableFiles.types) }, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("material_import_file"), enabled = workspace.ready && !state.reading.value) { Text("Выбрать файл Excel / CSV") }
                if (book != null && book.sheets.isNotEmpty()) {
                    val sheet = book.sheets[state.sheetIndex.value]
                    // Sets the header index and rebuilds the column mapping from that row. If the
                    // index is outside the rows, for example -1, only the header index changes.
                    fun chooseHeader(index: Int) { state.header.value = index; sheet.rows.getOrNull(index)?.let { state.columns.value = MaterialImport.columns(it) } }
                    // Sheet choice appears only for books with more than one sheet. A name shared
                    // by two sheets resolves to the first of them.
                    if (book.sheets.size > 1) Picker("Лист", sheet.name, book.sheets.map { it.name }) { name ->
                        state.sheetIndex.value = book.sheets.indexOfFirst { it.name == name }
                        // Switching sheet resets the header to row 0 and remaps columns from the
                        // first row. For an empty sheet both keep their previous values.
                        book.sheets[state.sheetIndex.value].rows.firstOrNull()?.let { state.header.value = 0; state.columns.value = MaterialImport.columns(it) }
                    }
                    // Header candidates are the first 30 rows. Each label is the row number plus
                    // its non-blank cells joined by " | " and cut to 60 characters, e.g. cells
                    // ["Name", "", "Qty"] in row 3 give "3: Name | Qty".
                    val lines = sheet.rows.take(30).map { row -> "${row.number}: ${row.cells.filter(String::isNotBlank).joinToString(" | ").take(60)}" }
                    // The choice is mapped back with `indexOf`, so identical labels select the
                    // first matching row.
                    Picker("Строка заголовков", lines.getOrElse(state.header.value) { "—" }, lines) { chooseHeader(lines.indexOf(it)) }
                    val header = sheet.rows.getOrNull(state.header.value)
                    // One label per column up to the widest row of the sheet, each combining the
                    // column name from `SimpleXlsx.column` with that column's header text.
                    val letters = List(sheet.rows.maxOfOrNull { it.cells.size } ?: 0) { "${SimpleXlsx.column(it)}: ${header?.cell(it).orEmpty()}" }
                    val columns = state.columns.value
                    // Each entry pairs a field label with its current index and a copy function.
                    // Options start with "—", so picking it gives `indexOf` = -1, and any index
                    // with no label, including -1, is shown as "—".
                    listOf<Triple<String, Int, (Int) -> MaterialColumns>>(
                        Triple("Наименование", columns.name) { columns.copy(name = it) },
                        Triple("Количество", columns.quantity) { columns.copy(quantity = it) },
                        Triple("Единица", columns.unit) { columns.copy(unit = it) },
                        Triple("Код каталога", columns.catalogId) { columns.copy(catalogId = it) },
                        Triple("Длина, м", columns.length) { columns.copy(length = it) },
                        Triple("Ширина, м", columns.width) { columns.copy(width = it) },
                    ).forEach { (label, index, change) -> Picker(label, letters.getOrElse(index) { "—" }, listOf("—") + letters) { state.columns.value = change(letters.indexOf(it)) } }
                    // Builds staged rows from the chosen sheet, header and mapping. On failure the
                    // message is shown and the screen stays in setup.
                    Button(
                        { runCatching { MaterialImport.source(sheet, state.header.value, columns).map { MaterialStagedRow(it) } }.onSuccess { state.error.value = ""; state.staged.value = it }.onFailure { state.error.value = it.message.orEmpty() } },
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("material_import_check"),
                        content = checkAndMatchRowsButton,
                    )
                }
            } else {
                // The third count includes only rows that are both selected and matched.
                Text("Строк: ${staged.size} · выбрано: ${staged.count { it.included }} · сопоставлено: ${staged.count { it.included && it.resolved != null }}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Going back to setup keeps the loaded file and column choices; the reset
                    // button clears the file as well.
                    OutlinedButton({ state.staged.value = null }, Modifier.weight(1f), content = chooseOtherTableButton)
                    TextButton(::reset, content = resetImportButton)
                }
                Button(
                    {
                        // Appends the confirmed rows after the existing ones, passing the current
                        // row count, and keeps packages unchanged. Only on success is the import
                        // cleared and `onDone` called; on failure the staged rows stay for
                        // correction.
                        runCatching { workspace.updateSnapshot(workspace.rows + MaterialImport.confirmed(staged, byId, workspace.rows.size), workspace.packages) }
                            .onSuccess { reset(); onDone() }.onFailure { state.error.value = it.message.orEmpty() }
                    },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("material_import_add"),
                    enabled = workspace.ready,
                ) { Text(stringResource(R.string.ui_add_to_bom)) }
            }
        }
        // The row list sits outside the scrolling column and takes the remaining height through
        // `weight(1f)`.
        if (staged != null) LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each item gets both the current list and its holder, so it can replace its own entry
            // or open the picker or editor for its index.
            items(staged.size) { MaterialImportRowItem(staged, byId, workspace, state.pickRow, state.editSource, state.editItem, state.staged, staged, it) }
        }
    }
    // Choosing a catalog item moves the row index into `editSource`, stores the item and closes
    // the picker, which opens the editor below.
    state.pickRow.value?.let { index ->
        Dialog({ state.pickRow.value = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.safeDrawingPadding()) {
                    TextButton({ state.pickRow.value = null }, content = backToImportButton)
                    MaterialCatalog(workspace.catalog, { item -> state.editSource.value = index; state.editItem.value = item; state.pickRow.value = null }, workspace)
                }
            }
        }
    }
    val editIndex = state.editSource.value
    val editItem = state.editItem.value
    // The editor opens only when a staged list, a row index and a chosen item are all present.
    if (staged != null && editIndex != null && editItem != null) {
        val row = staged[editIndex]
        fun close() { state.editSource.value = null; state.editItem.value = null }
        // An existing match is reused only if it points at the chosen item; otherwise a new draft
        // is built from the row's source, so choosing a different item discards the earlier match.
        MaterialEditor(editItem, row.resolved?.takeIf { it.catalogId == editItem.id } ?: MaterialImport.draft(row.source, editItem), ::close) { edited ->
            runCatching { MaterialImport.validate(row.source, edited, editItem) }
                .onSuccess { resolved -> state.staged.value = staged.toMutableList().also { it[editIndex] = row.copy(resolved = resolved) }; state.error.value = "" }
                .onFailure { state.error.value = it.message.orEmpty() }
            // The editor closes whether validation succeeded or failed.
            close()
        }
    }
    // Confirming clears the whole import and leaves the screen; dismissing only hides the dialog.
    if (leaving) AlertDialog(
        onDismissRequest = { leaving = false },
        title = exitImportCheckText,
        text = unmatchedRowsText,
        confirmButton = { TextButton({ leaving = false; reset(); onDone() }, content = resetImportButton) },
        dismissButton = { TextButton({ leaving = false }, content = continueCheckButton) },
    )
}
