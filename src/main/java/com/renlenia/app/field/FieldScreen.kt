/*
 * Shows field measurement cards from a FieldWorkspace: a searchable list, or a single card when
 * the workspace has an active id that resolves to a document. While one of the card's attachments
 * is selected, FieldPageEditor replaces the card view. Photos, PDFs and camera shots come in
 * through activity result launchers and are attached inside field.task. attachAsset deletes the
 * stored file if the card refuses it. A card can be exported as PDF or ZIP, copied or deleted, and
 * its materials can be written from or loaded into the shared BomWorkspace as CSV.
 */
package com.renlenia.app.field

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renlenia.app.bom.BomCsv
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.design.FieldCard
import com.renlenia.app.design.Notice
import com.renlenia.app.server.PersonalMeasurementsDialog
import com.renlenia.app.server.ProjectMeasurementDialog
import com.renlenia.app.server.ServerClient
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Имя файла, которое сообщает источник uri, или пустая строка. */
fun assetName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }.orEmpty()

/**
 * Short date and short time in the device's default locale and time zone.
 */
fun readableDate(millis: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

/**
 * Setters that write the given id into the MutableState passed in.
 */
internal fun setDeleteCalc(state: MutableState<String?>, id: String) { state.value = id }
internal fun setDeleteAsset(state: MutableState<String?>, id: String) { state.value = id }
internal fun setSelectedAsset(state: MutableState<String?>, id: String) { state.value = id }

/** Adds the stored asset to the card and opens it; if the card refuses it, the stored file is deleted. */
internal fun attachAsset(field: FieldWorkspace, selectedAsset: MutableState<String?>, cardId: String, asset: FieldAsset?) {
    // A null asset leaves the card untouched.
    if (asset == null) return
    try {
        // Checked before the update so that a card already deleted, or being deleted, does not
        // gain the asset; check throws IllegalStateException with this message.
        check(field.canEdit(cardId)) { "Карточка уже удалена или удаляется" }
        field.update(cardId) { it.copy(assets = it.assets + asset) }
    } catch (error: Exception) { field.store.assetFile(asset.fileKey).delete(); throw error }
    // Selecting the new asset makes FieldCardView open it in the page editor.
    selectedAsset.value = asset.id
}

internal fun takePhoto(field: FieldWorkspace, doc: FieldDocument?, camera: ManagedActivityResultLauncher<Uri, Boolean>, context: Context, cameraFile: MutableState<String?>, cameraCard: MutableState<String?>) {
    // Does nothing without a card or when the card cannot be edited.
    if (doc == null || !field.canEdit(doc.id)) return
    // The file is named with a fresh id inside the store's camera folder.
    val file = File(field.store.camera, FieldRules.id() + ".jpg")
    // Path and card are stored before launching because the result callback reads them back. Both
    // are rememberSaveable, so they survive recreation of the activity.
    cameraFile.value = file.path; cameraCard.value = doc.id
    camera.launch(FieldMedia.cameraUri(context, file))
}

@Composable
internal fun AssetPreview(store: FieldStore, asset: FieldAsset) {
    // Decoded inside produceState and keyed on fileKey; any error leaves the bitmap null, and then
    // nothing is drawn.
    val bitmap by produceState<Bitmap?>(null, asset.fileKey) { value = runCatching { assetPreviewBitmap(store, asset) }.getOrNull() }
    bitmap?.let { Image(it.asImageBitmap(), asset.name, Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit) }
}

@Composable
fun FieldScreen(field: FieldWorkspace, bom: BomWorkspace, onGeometry: () -> Unit, onBom: () -> Unit, onAccount: () -> Unit) {
    // Id of the card awaiting delete confirmation; not saved across configuration changes.
    val deleteCard = remember { mutableStateOf<String?>(null) }
    // If no document matches the active id, the list is shown instead.
    val doc = field.activeId?.let(field::document)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the workspace error with retry and close buttons; close only clears the message.
        if (field.error.isNotEmpty()) {
            Notice(field.error, true)
            Row {
                TextButton({ field.retry() }, content = FieldScreenLabels.retrySaveLabel)
                TextButton({ field.error = "" }, content = FieldScreenLabels.closeMessageLabel)
            }
        }
        // The progress bar shows until the workspace is ready and while any work is pending.
        if (!field.ready || field.pending > 0) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (doc == null) FieldList(field, bom, onAccount) else FieldCardView(field, bom, doc, onGeometry, onBom, deleteCard)
    }
    // The dialog text reads the card title again and is empty if the card is already gone.
    deleteCard.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteCard.value = null },
            confirmButton = { TextButton({ deleteCard.value = null; field.remove(id) }, content = FieldScreenLabels.confirmDeleteCardLabel) },
            dismissButton = { TextButton({ deleteCard.value = null }, content = FieldScreenLabels.cancelDeleteCardLabel) },
            title = FieldScreenLabels.deleteCardQuestion,
            text = { Text(field.document(id)?.title.orEmpty()) },
        )
    }
}

@Composable
private fun FieldList(field: FieldWorkspace, bom: BomWorkspace, onAccount: () -> Unit) {
    val context = LocalContext.current
    var search by rememberSaveable { mutableStateOf("") }
    var creating by rememberSaveable { mutableStateOf(false) }
    var title by rememberSaveable { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var sync by remember { mutableStateOf(false) }
    // The ZIP is imported inside field.task, with the stream read on the IO dispatcher;
    // requireNotNull throws if no stream opens. The imported card becomes active, which switches
    // to the card view.
    val archive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) field.task {
            val imported = withContext(Dispatchers.IO) { requireNotNull(context.contentResolver.openInputStream(uri)).use { FieldExport.importZip(field.store, it) } }
            field.put(imported); field.activeId = imported.id
        }
    }
    // Case-insensitive substring match on the trimmed search; a blank search matches every card.
    val visible = field.documents.filter { it.title.contains(search.trim(), true) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Замеры", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                    TextButton({ sync = true }, content = FieldScreenLabels.syncLabel)
                    Box {
                        IconButton({ menu = true }, content = FieldScreenLabels.moreIcon)
                        DropdownMenu(menu, { menu = false }) {
                            // Both MIME types are offered so that an archive labelled either way
                            // can be picked.
                            DropdownMenuItem(FieldScreenLabels.openArchiveLabel, { menu = false; archive.launch(arrayOf("application/zip", "application/octet-stream")) })
                            DropdownMenuItem(FieldScreenLabels.profileLabel, { menu = false; onAccount() })
                        }
                    }
                }
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), singleLine = true, label = FieldScreenLabels.searchCardLabel)
                Button({ creating = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = field.ready, content = FieldScreenLabels.newMeasurementLabel)
                // The empty-state text appears only once the workspace is ready, and its wording
                // depends on whether a search is active.
                if (visible.isEmpty() && field.ready) Notice(if (search.isBlank()) "Карточек пока нет. Создайте первый замер." else "Карточки не найдены")
            }
        }
        items(visible.size, { visible[it].id }) { index ->
            val item = visible[index]
            FieldCard(Modifier.clickable(onClick = SetActiveDocument(field, item)), pressFeedback = true) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Text("${readableDate(item.updated)} · вложений: ${item.assets.size} · пометок: ${item.marks.size}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    if (creating) AlertDialog(
        onDismissRequest = { creating = false },
        confirmButton = {
            TextButton({
                // A blank title becomes Замер plus the current date and time. The dialog closes
                // and the title resets only on success; otherwise the message goes to field.error.
                runCatching { field.create(title.ifBlank { "Замер " + readableDate(System.currentTimeMillis()) }) }
                    .onSuccess { creating = false; title = "" }.onFailure { field.error = it.message.orEmpty() }
            }, content = FieldScreenLabels.createAndSaveLabel)
        },
        dismissButton = { TextButton({ creating = false }, content = FieldScreenLabels.cancelCreateLabel) },
        title = FieldScreenLabels.newCardTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title is capped at 180 characters.
                OutlinedTextField(title, { title = it.take(180) }, Modifier.fillMaxWidth(), singleLine = true, placeholder = FieldScreenLabels.cardTitlePlaceholder)
                FieldScreenLabels.autoSaveHint()
            }
        },
    )
    // The client is remembered only while the dialog stays shown and is built on the application
    // context.
    if (sync) PersonalMeasurementsDialog(remember { ServerClient(context.applicationContext) }, field, bom) { sync = false }
}

@Composable
private fun FieldCardView(field: FieldWorkspace, bom: BomWorkspace, doc: FieldDocument, onGeometry: () -> Unit, onBom: () -> Unit, deleteCard: MutableState<String?>) {
    val context = LocalContext.current
    // Selection and pending deletes are keyed on the card id, so switching cards starts them
    // empty.
    val selectedAsset = rememberSaveable(doc.id) { mutableStateOf<String?>(null) }
    val deleteAsset = rememberSaveable(doc.id) { mutableStateOf<String?>(null) }
    val deleteCalc = rememberSaveable(doc.id) { mutableStateOf<String?>(null) }
    // Not keyed on the card, because the camera result can arrive after recreation; cameraCard
    // records which card the shot belongs to.
    val cameraFile = rememberSaveable { mutableStateOf<String?>(null) }
    val cameraCard = rememberSaveable { mutableStateOf<String?>(null) }
    // Local copy of the title so the field can be empty for a moment; only non-empty text is
    // written to the card.
    var title by remember(doc.id) { mutableStateOf(doc.title) }
    var exportMenu by remember { mutableStateOf(false) }
    var attachProject by remember(doc.id) { mutableStateOf(false) }
    var attachBom by remember(doc.id) { mutableStateOf(false) }
    var loadBom by remember(doc.id) { mutableStateOf(false) }
    // A cancelled pick gives a null uri and does nothing; otherwise import and attach run inside
    // field.task.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) field.task { attachAsset(field, selectedAsset, doc.id, importAsset(context, field, uri, FieldAssetKind.PHOTO)) }
    }
    val pdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) field.task { attachAsset(field, selectedAsset, doc.id, importAsset(context, field, uri, FieldAssetKind.PDF)) }
    }
    // Both saved values are cleared first so a later result cannot reuse them. On a cancelled
    // shot, the temporary file is deleted.
    val camera = rememberLauncherForActivityResult(FieldTakePicture()) { taken ->
        val file = cameraFile.value?.let(::File); val card = cameraCard.value
        cameraFile.value = null; cameraCard.value = null
        if (file != null && card != null) { if (taken) field.task { attachCameraAsset(field, card, file, selectedAsset) } else file.delete() }
    }
    fun export(kind: String) {
        // Captures the card as it is now, so later edits do not change a running export. The file
        // is built on the IO dispatcher and shared with the MIME type that matches kind.
        val snapshot = doc
        field.task {
            val file = withContext(Dispatchers.IO) { exportFile(kind, context, field, snapshot, bom) }
            FieldExport.share(context, file, if (kind == "pdf") "application/pdf" else "application/zip")
        }
    }
    // Back returns from the card to the list instead of leaving the screen.
    BackHandler { field.activeId = null }
    val asset = doc.assets.find { it.id == selectedAsset.value }
    // While an asset of this card is selected, only the page editor is shown; the early return
    // also skips the dialogs below.
    if (asset != null) { FieldPageEditor(field, bom, doc.id, asset) { selectedAsset.value = null }; return }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ field.activeId = null }, content = FieldScreenLabels.allCardsLabel)
                    Spacer(Modifier.weight(1f))
                    Box {
                        OutlinedButton({ exportMenu = true }, content = FieldScreenLabels.exportLabel)
                        DropdownMenu(exportMenu, { exportMenu = false }) {
                            DropdownMenuItem(FieldScreenLabels.exportPdfLabel, { exportMenu = false; export("pdf") })
                            DropdownMenuItem(FieldScreenLabels.exportZipLabel, { exportMenu = false; export("zip") })
                        }
                    }
                }
                // The warning appears only when the card is neither saved nor currently saving, so
                // it does not flash during a normal save.
                if (!field.saved(doc.id) && !field.saving(doc.id)) Row(verticalAlignment = Alignment.CenterVertically) {
                    Notice("Изменения карточки не сохранены", true)
                    TextButton({ field.retry() }, content = FieldScreenLabels.retryLabel)
                }
                // The field keeps up to 180 characters, and an empty title is never written to the
                // card.
                OutlinedTextField(title, { title = it.take(180); if (it.isNotEmpty()) field.update(doc.id) { d -> d.copy(title = title) } }, Modifier.fillMaxWidth(), singleLine = true, label = FieldScreenLabels.titleLabel)
                // The note is capped at 10 000 characters and written to the card on every
                // keystroke.
                OutlinedTextField(doc.note, { note -> field.update(doc.id) { it.copy(note = note.take(10_000)) } }, Modifier.fillMaxWidth(), minLines = 2, label = FieldScreenLabels.noteLabel)
                // Each add button is disabled once the card holds 20 attachments.
                OutlinedButton({ photo.launch(arrayOf("image/*")) }, Modifier.fillMaxWidth(), enabled = doc.assets.size < 20, content = FieldScreenLabels.addPhotoLabel)
                OutlinedButton(TakePhotoAction(field, doc, camera, context, cameraFile, cameraCard), Modifier.fillMaxWidth(), enabled = doc.assets.size < 20, content = FieldScreenLabels.takePhotoLabel)
                OutlinedButton({ pdf.launch(arrayOf("application/pdf")) }, Modifier.fillMaxWidth(), enabled = doc.assets.size < 20, content = FieldScreenLabels.addPdfLabel)
            }
        }
        // Items are keyed by asset id so rows keep their identity when an attachment is removed.
        items(doc.assets.size, AssetItemKeyLookup({ it.id }, doc.assets), AssetItemContentTypeLookup(DefaultItemContentType, doc.assets)) {
            FieldAssetItem(doc.assets, it, field, selectedAsset, deleteAsset)
        }
        item { OutlinedButton(onGeometry, Modifier.fillMaxWidth(), content = FieldScreenLabels.geometryLabel) }
        items(doc.calculations.size, CalculationItemKeyLookup({ it.id }, doc.calculations), CalculationItemContentTypeLookup(DefaultItemContentType, doc.calculations)) {
            FieldCalculationItem(doc.calculations, it, deleteCalc)
        }
        item { FieldMaterials(field, bom, doc) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ attachProject = true }, Modifier.fillMaxWidth(), content = FieldScreenLabels.attachToProjectLabel)
                // Offered only when the shared BOM is ready and has rows.
                if (bom.ready && bom.rows.isNotEmpty()) OutlinedButton({ attachBom = true }, Modifier.fillMaxWidth()) { Text("Приложить общую ведомость") }
                OutlinedButton({ loadBom = true }, Modifier.fillMaxWidth(), enabled = bom.ready, content = FieldScreenLabels.loadBomLabel)
                // Copy failures are shown through field.error.
                OutlinedButton({ runCatching { field.copy(doc.id) }.onFailure { field.error = it.message.orEmpty() } }, Modifier.fillMaxWidth(), content = FieldScreenLabels.copyCardLabel)
                TextButton({ deleteCard.value = doc.id }, content = FieldScreenLabels.deleteCardLabel)
            }
        }
    }
    deleteAsset.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteAsset.value = null },
            confirmButton = { TextButton({ deleteAsset.value = null; field.update(doc.id) { it.withoutAsset(id) } }, content = FieldScreenLabels.confirmDeleteAssetLabel) },
            dismissButton = { TextButton({ deleteAsset.value = null }, content = FieldScreenLabels.cancelDeleteAssetLabel) },
            title = FieldScreenLabels.deleteAssetQuestion,
        )
    }
    deleteCalc.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteCalc.value = null },
            confirmButton = { TextButton({ deleteCalc.value = null; field.update(doc.id) { it.copy(calculations = it.calculations.filterNot { c -> c.id == id }) } }, content = FieldScreenLabels.confirmDeleteCalculationLabel) },
            dismissButton = { TextButton({ deleteCalc.value = null }, content = FieldScreenLabels.cancelDeleteCalculationLabel) },
            title = FieldScreenLabels.deleteCalculationQuestion,
        )
    }
    if (attachBom) AlertDialog(
        onDismissRequest = { attachBom = false },
        confirmButton = {
            TextButton({
                attachBom = false
                runCatching {
                    // Replaces the card's rows and packages with CSV from the shared BOM, with
                    // catalogue items looked up by id, and clears the card's links.
                    field.update(doc.id) { it.copy(rowsCsv = BomCsv.exportRows(bom.rows, bom.catalog.associateBy { item -> item.id }), packagesCsv = BomCsv.exportPackages(bom.packages), links = emptyList()) }
                }.onFailure { field.error = it.message.orEmpty() }
            }, content = FieldScreenLabels.confirmAttachBomLabel)
        },
        dismissButton = { TextButton({ attachBom = false }, content = FieldScreenLabels.cancelAttachBomLabel) },
        title = FieldScreenLabels.attachBomQuestion,
    )
    if (loadBom) AlertDialog(
        onDismissRequest = { loadBom = false },
        confirmButton = {
            TextButton({
                loadBom = false
                runCatching {
                    val parsed = BomCsv.rows(doc.rowsCsv, bom.catalog)
                    // Every row must parse. If any row has an error, nothing is loaded and the
                    // message goes to field.error.
                    require(parsed.none { it.error != null }) { "Сначала исправьте материалы карточки" }
                    // Only after that check is the shared BOM replaced and the BOM screen opened.
                    bom.updateSnapshot(parsed.mapNotNull { it.row }, BomCsv.packages(doc.packagesCsv))
                    onBom()
                }.onFailure { field.error = it.message.orEmpty() }
            }, content = FieldScreenLabels.confirmLoadBomLabel)
        },
        dismissButton = { TextButton({ loadBom = false }, content = FieldScreenLabels.cancelLoadBomLabel) },
        title = FieldScreenLabels.loadBomQuestion,
    )
    // Dialog that attaches this card to a project, closed through onClose.
    if (attachProject) ProjectMeasurementDialog(field, bom, documentId = doc.id, onClose = { attachProject = false })
}
