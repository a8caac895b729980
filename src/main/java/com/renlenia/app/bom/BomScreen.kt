package com.renlenia.app.bom

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.R
import com.renlenia.app.design.Notice
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel
import com.renlenia.app.design.ToolHeading
import kotlinx.coroutines.launch

/**
 * The BOM editor (rows, packages, totals, files menu) or, with catalog = true, the material catalog
 * whose picks are added to the same BOM. catalogRequest opens another route by its name.
 */
@Composable
fun BomScreen(
    workspace: BomWorkspace,
    catalog: Boolean = false,
    onOpenCalculator: () -> Unit = {},
    catalogRequest: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = workspace.rows
    val packages = workspace.packages
    // Rebuilt only when the catalog list itself changes.
    val byId = remember(workspace.catalog) { workspace.catalog.associateBy { it.id } }
    // One result per row, in row order. A row whose catalog id is missing, or whose calculation
    // throws, keeps a failure in its own slot instead of breaking the whole list.
    val calculations = remember(rows, byId) { rows.map { row -> runCatching { BomEngine.calculate(requireNotNull(byId[row.catalogId]) { "Позиция отсутствует в каталоге" }, row) } } }
    // Failed rows reach totals as null. If totals itself throws, total is null and the totals
    // panel is hidden.
    val total = remember(calculations, packages) { runCatching { BomEngine.totals(rows, calculations.map { it.getOrNull() }, packages) }.getOrNull() }
    // The saveable holders survive recreation; the plain remember ones (row menu, files menu,
    // pending imports, export state) start over. A saved index can then point past the end of
    // rows, which is why the reads below use getOrNull.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val editIndex = rememberSaveable { mutableStateOf<Int?>(null) }
    val rowMenu = remember { mutableStateOf<Int?>(null) }
    val shareIndex = rememberSaveable { mutableStateOf<Int?>(null) }
    val sharing = rememberSaveable { mutableStateOf(false) }
    val paintIndex = rememberSaveable { mutableStateOf<Int?>(null) }
    val painting = rememberSaveable { mutableStateOf(false) }
    val deleteRow = rememberSaveable { mutableStateOf<Int?>(null) }
    val editPackage = rememberSaveable { mutableStateOf<Int?>(null) }
    val packageEditor = rememberSaveable { mutableStateOf(false) }
    val deletePackage = rememberSaveable { mutableStateOf<Int?>(null) }
    var picking by rememberSaveable { mutableStateOf(false) }
    var filesMenu by remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<List<ImportedRow>?>(null) }
    val pendingPackages = remember { mutableStateOf<List<CargoPackage>?>(null) }
    val exportText = remember { mutableStateOf("") }
    val exporting = remember { mutableStateOf(false) }
    // A thrown exception becomes workspace.error. Whatever follows the throw inside the action
    // does not run, so the dialog that called it stays open.
    fun edit(action: () -> Unit) = runCatching(action).onFailure { workspace.error = it.message.orEmpty() }
    // A null uri means the picker was cancelled, and nothing is imported.
    val openRows = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) scope.launch { importRows(workspace, context, uri, workspace.catalog, pending) } }
    val openPackages = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) scope.launch { importPackages(workspace, context, uri, pendingPackages) } }
    // Cancelling the save dialog clears exporting here, since exportBom is never called.
    val saveCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        if (uri == null) exporting.value = false else scope.launch { exportBom(workspace, context, uri, exportText, exporting) }
    }
    // The text is stored before launching because the result callback receives only the uri.
    fun export(text: String, name: String) { exportText.value = text; exporting.value = true; saveCsv.launch(name) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ToolHeading(if (catalog) stringResource(R.string.ui_catalog_title) else workspace.documentTitle, if (catalog) "catalog" else "bom") }
            if (!catalog) {
                // A null paintIndex paints the whole BOM.
                IconButton({ painting.value = true; paintIndex.value = null }, Modifier.testTag("bom_paint"), enabled = workspace.ready && rows.isNotEmpty(), content = BomScreenLabels.coatingIcon)
                Box {
                    IconButton({ filesMenu = true }, Modifier.testTag("bom_files"), content = BomScreenLabels.filesIcon)
                    DropdownMenu(filesMenu, { filesMenu = false }) {
                        // Every entry closes the menu before running its action.
                        @Composable fun entry(text: @Composable () -> Unit, tag: String, enabled: Boolean, action: () -> Unit) =
                            DropdownMenuItem(text, { filesMenu = false; action() }, Modifier.testTag(tag), enabled = enabled)
                        // A null shareIndex shares the whole BOM together with its packages.
                        entry(BomScreenLabels.shareFileText, "bom_share", workspace.ready && rows.isNotEmpty()) { shareIndex.value = null; sharing.value = true }
                        entry(BomScreenLabels.loadMaterialsText, "bom_load_materials", workspace.ready) { catalogRequest("material_import") }
                        // The picker offers only documents matching one of these types.
                        entry(BomScreenLabels.importRowsText, "bom_import_rows", workspace.ready) { openRows.launch(arrayOf("text/*", "application/csv", "application/vnd.ms-excel", "application/octet-stream")) }
                        // The file name comes from the document title, e.g. "Склад" gives
                        // "Склад.csv"; the packages export below gives "Склад места.csv".
                        entry(BomScreenLabels.exportRowsText, "bom_export_rows", workspace.ready) { export(BomCsv.exportRows(rows, byId), "${workspace.documentTitle}.csv") }
                        entry(BomScreenLabels.importPackagesText, "bom_import_packages", workspace.ready) { openPackages.launch(arrayOf("text/*", "application/csv", "application/vnd.ms-excel", "application/octet-stream")) }
                        entry(BomScreenLabels.exportPackagesText, "bom_export_packages", workspace.ready) { export(BomCsv.exportPackages(packages), "${workspace.documentTitle} места.csv") }
                    }
                }
            }
        }
        // The bar shows only while loading without an error; an error notice replaces it.
        if (!workspace.ready && workspace.error.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (workspace.error.isNotBlank()) Column(Modifier.padding(horizontal = 16.dp)) {
            Notice(workspace.error, true)
            Row {
                TextButton({ workspace.error = "" }, content = BomScreenLabels.closeMessageText)
                // Retry appears only while the workspace is not ready. Once it is loaded, the
                // message can only be closed.
                if (!workspace.ready) TextButton({ scope.launch { loadBomWorkspace(workspace) } }, content = BomScreenLabels.retryText)
            }
        }
        if (catalog) {
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ catalogRequest("metal") }, content = BomScreenLabels.customMetalText)
                TextButton({ catalogRequest("pipe") }, content = BomScreenLabels.pipeHistoryText)
                TextButton({ catalogRequest("concrete") }, content = BomScreenLabels.concreteHistoryText)
            }
            OutlinedButton(onOpenCalculator, Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("catalog_back_bom"), content = BomScreenLabels.backToBomText)
            // A pick sets selectedId with editIndex cleared, so the editor below opens to add a
            // new row.
            if (workspace.ready) Box(Modifier.weight(1f)) { MaterialCatalog(workspace.catalog, { selectedId.value = it.id; editIndex.value = null }, workspace) }
        } else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hidden when there are no rows or the totals failed.
                if (total != null && rows.isNotEmpty()) ResultPanel(Modifier.fillMaxWidth().testTag("bom_totals")) {
                    ResultMetric(stringResource(R.string.ui_net_mass), total.mass.known?.let(::massText) ?: stringResource(R.string.ui_unknown), true)
                    Text(stringResource(R.string.ui_positions, total.mass.covered, total.mass.required))
                    // Paint area appears only when paint.required is above zero.
                    if (total.paint.required > 0) ResultMetric(stringResource(R.string.ui_paint_area), total.paint.known?.let { "${it.show()} м²" } ?: stringResource(R.string.ui_unknown))
                    total.materialVolume.known?.let { ResultMetric(stringResource(R.string.ui_material_volume), "${it.show()} м³") }
                    total.shippingM3?.let { ResultMetric(stringResource(R.string.ui_shipping_volume), "${fmt(it)} м³") }
                    total.grossKg?.let { ResultMetric(stringResource(R.string.ui_gross_mass), massText(it)) }
                    total.warnings.forEach { Notice(it) }
                }
                Button(
                    { picking = true },
                    Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("bom_add"),
                    enabled = workspace.ready && rows.size < 1000,
                ) { Text(stringResource(R.string.ui_add_material)) }
            } }
            if (rows.isEmpty()) item(content = BomScreenLabels.emptyBomState)
            items(rows.size) { index -> BomRowItem(this, index, rows, calculations, byId, selectedId, editIndex, rowMenu, shareIndex, sharing, paintIndex, painting, deleteRow) }
            item { BomScreenLabels.deliveryText() }
            item(content = BomScreenLabels.shippingNotice)
            items(packages.size) { index -> BomPackageItem(this, index, packages, editPackage, packageEditor, deletePackage) }
            item {
                // Clearing editPackage opens the editor for a new package.
                OutlinedButton({ editPackage.value = null; packageEditor.value = true }, Modifier.fillMaxWidth().testTag("bom_add_package"), enabled = workspace.ready) {
                    Text(stringResource(R.string.ui_add_package))
                }
            }
        }
    }

    // A full-screen picker; a pick also closes it.
    if (picking) Dialog({ picking = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding()) {
                TextButton({ picking = false }, content = BomScreenLabels.backToBomText)
                MaterialCatalog(workspace.catalog, { selectedId.value = it.id; editIndex.value = null; picking = false }, workspace)
            }
        }
    }
    // A catalog pick (no editIndex) adds a row; a row click (editIndex set) edits that row.
    val editing = editIndex.value?.let(rows::getOrNull)
    selectedId.value?.let(byId::get)?.let { item ->
        fun close() { selectedId.value = null; editIndex.value = null }
        MaterialEditor(item, editing, ::close, editing == null) { row ->
            val at = editIndex.value
            // Appends when editIndex is null, otherwise replaces that row. close() runs only if
            // the update did not throw.
            edit { workspace.updateSnapshot(if (at == null) rows + row else rows.toMutableList().also { it[at] = row }, packages); close() }
        }
    }
    if (sharing.value) {
        // A saved index that no longer fits rows falls back to sharing the whole BOM. Packages are
        // included only for the whole BOM.
        val one = shareIndex.value?.let(rows::getOrNull)
        BomShareDialog(one?.let { listOf(it) } ?: rows, workspace.catalog, if (one == null) packages else emptyList(), { sharing.value = false; shareIndex.value = null },
            if (one == null) workspace.documentTitle else MaterialCatalogData.title(byId[one.catalogId], one), one != null)
    }
    if (painting.value) {
        val at = paintIndex.value
        // listOfNotNull gives an empty list for a stale index. For a single row, changed.single()
        // throws unless exactly one row comes back, and edit turns that into the error message.
        PaintDialog(at?.let { listOfNotNull(rows.getOrNull(it)) } ?: rows, byId, at != null, { painting.value = false; paintIndex.value = null }) { changed ->
            edit { workspace.updateRows(if (at == null) changed else rows.toMutableList().also { it[at] = changed.single() }); painting.value = false; paintIndex.value = null }
        }
    }
    // Removal goes by index; an index beyond rows removes nothing.
    deleteRow.value?.let { index ->
        AlertDialog(
            onDismissRequest = { deleteRow.value = null },
            title = BomScreenLabels.deleteTitleText,
            text = { Text(rows.getOrNull(index)?.let { MaterialCatalogData.title(byId[it.catalogId], it) }.orEmpty()) },
            confirmButton = { TextButton({ edit { workspace.updateRows(rows.filterIndexed { i, _ -> i != index }) }; deleteRow.value = null }, Modifier.testTag("bom_delete_confirm"), content = BomScreenLabels.confirmDeleteText) },
            dismissButton = { TextButton({ deleteRow.value = null }, content = BomScreenLabels.cancelDeleteText) },
        )
    }
    // A null editPackage appends the new package; otherwise the package at that index is replaced.
    if (packageEditor.value) PackageEditor(editPackage.value?.let(packages::getOrNull), { packageEditor.value = false; editPackage.value = null }) { changed ->
        val at = editPackage.value
        edit { workspace.updatePackages(if (at == null) packages + changed else packages.toMutableList().also { it[at] = changed }); packageEditor.value = false; editPackage.value = null }
    }
    deletePackage.value?.let { index ->
        AlertDialog(
            onDismissRequest = { deletePackage.value = null },
            title = BomScreenLabels.deleteTitleText,
            text = { Text(packages.getOrNull(index)?.id.orEmpty()) },
            confirmButton = { TextButton({ edit { workspace.updatePackages(packages.filterIndexed { i, _ -> i != index }) }; deletePackage.value = null }, content = BomScreenLabels.deleteText) },
            dismissButton = { TextButton({ deletePackage.value = null }, content = BomScreenLabels.cancelDeleteText) },
        )
    }
    // Only rows that parsed are imported, and at most 20 line errors are listed. Both actions are
    // disabled when nothing parsed, and both keep the current packages.
    pending.value?.let { imported ->
        val good = imported.mapNotNull { it.row }
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = BomScreenLabels.importRowsText,
            text = { Column { Text("Строк: ${good.size}"); imported.filter { it.error != null }.take(20).forEach { Notice("Строка ${it.line}: ${it.error}", true) } } },
            confirmButton = {
                Row {
                    TextButton({ edit { workspace.updateSnapshot(good, packages) }; pending.value = null }, enabled = good.isNotEmpty(), content = BomScreenLabels.replaceText)
                    TextButton({ edit { workspace.updateSnapshot(rows + good, packages) }; pending.value = null }, Modifier.testTag("bom_import_add_all"), enabled = good.isNotEmpty(), content = BomScreenLabels.addAllText)
                }
            },
            dismissButton = { TextButton({ pending.value = null }, content = BomScreenLabels.cancelAddText) },
        )
    }
    // Imported packages always replace the whole list; there is no append.
    pendingPackages.value?.let { imported ->
        AlertDialog(
            onDismissRequest = { pendingPackages.value = null },
            title = BomScreenLabels.replacePackagesText,
            text = { Text(imported.joinToString("\n") { "${it.id}: ${it.count} × ${fmt(it.length)} × ${fmt(it.width)} × ${fmt(it.height)} м" }) },
            confirmButton = { TextButton({ edit { workspace.updatePackages(imported) }; pendingPackages.value = null }, content = BomScreenLabels.replaceText) },
            dismissButton = { TextButton({ pendingPackages.value = null }, content = BomScreenLabels.cancelReplaceText) },
        )
    }
}
