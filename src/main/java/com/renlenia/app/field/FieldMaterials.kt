package com.renlenia.app.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.bom.AmountUnit
import com.renlenia.app.bom.BomCsv
import com.renlenia.app.bom.BomEngine
import com.renlenia.app.bom.BomRow
import com.renlenia.app.bom.BomUiModel
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.bom.MaterialCatalog
import com.renlenia.app.bom.MaterialEditor
import com.renlenia.app.bom.PaintMode
import com.renlenia.app.bom.displayUnit
import com.renlenia.app.bom.fmt
import com.renlenia.app.bom.massText
import com.renlenia.app.bom.show
import com.renlenia.app.design.FieldCard
import com.renlenia.app.design.Notice
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel
import kotlin.math.abs
import kotlin.math.max

/**
 * Each label is a RowScope extension lambda, so it fits the content slot of Material 3 buttons,
 * which lay children out in a Row.
 */
internal val backToCardButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("← Вернуться в карточку")
                    }

internal val updateFromMeasurementButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("Обновить из замера")
                    }

/**
 * Shares the text "Удалить" with deleteMaterialButtonLabel but stays a separate value, so the
 * confirm button in the dialog can be renamed without changing the button that opens it.
 */
internal val confirmDeleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Удалить")
                        }

internal val cancelDeleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val deleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Удалить")
                        }

internal val editMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Изменить")
                        }

internal val addCatalogMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("+ Материал из каталога")
                    }

/**
 * Typed as a plain composable, not a RowScope extension, so it can go in a dialog title slot
 * instead of button content.
 */
internal val deleteMaterialDialogTitle: @Composable () -> Unit = {
                Text("Удалить материал из карточки?")
            }

@Composable
internal fun FieldMaterials(
    field: FieldWorkspace,
    bom: BomWorkspace,
    doc: FieldDocument,
) {
    // These are keyed by doc.id, so switching to another card resets the open dialogs and selected
    // indices.
    val picker = rememberSaveable(doc.id) { mutableStateOf(false) }
    val editIndex = rememberSaveable(doc.id) { mutableStateOf<Int?>(null) }
    val deleteIndex = rememberSaveable(doc.id) { mutableStateOf<Int?>(null) }
    // Parsing waits until the catalog is ready, and null stands for "not loaded yet" rather than a
    // failure. A thrown parse error ends up in Notice instead of crashing the composition.
    val parsed = remember(doc.rowsCsv, bom.catalog, bom.ready) { if (bom.ready) runCatching { BomCsv.rows(doc.rowsCsv, bom.catalog) } else null }
    val imported = parsed?.getOrNull().orEmpty()
    val rows = imported.mapNotNull { it.row }
    val byId = remember(bom.catalog) { bom.catalog.associateBy { item -> item.id } }
    // Per-row edit controls and adding are allowed only when the whole CSV parsed with no row
    // errors. This stops a rewrite from silently dropping broken lines.
    val valid = parsed?.isSuccess == true && imported.all { it.error == null }
    // A failed calculation gives null for that row, so results stays index-aligned with rows.
    val results = remember(rows, byId) { rows.map { row -> runCatching { BomEngine.calculate(byId.getValue(row.catalogId), row) }.getOrNull() } }
    val totals = remember(rows, results, doc.packagesCsv) { runCatching { BomEngine.totals(rows, results, BomCsv.packages(doc.packagesCsv)) }.getOrNull() }
    fun latestRows(latest: FieldDocument) = BomCsv.rows(latest.rowsCsv, bom.catalog).mapNotNull { it.row }.toMutableList()

    FieldCard {
        Text("Материалы этой карточки", style = MaterialTheme.typography.titleLarge)
        if (!bom.ready) Text("Загружаем каталог…")
        parsed?.exceptionOrNull()?.let { Notice(it.message.orEmpty(), true) }
        imported.filter { it.error != null }.forEach { Notice("Строка ${it.line}: ${it.error}", true) }
        if (rows.isNotEmpty() && totals != null) {
            ResultPanel(Modifier.fillMaxWidth()) {
                ResultMetric("Нетто", totals.mass.known?.let(::massText) ?: "Не определено", true)
                Text("Учтено ${totals.mass.covered} из ${totals.mass.required} строк")
                // The mass total is also flagged when some CSV lines were rejected, because those
                // lines are not in rows at all.
                if (!totals.mass.complete || !valid) {
                    Notice("Неполный итог массы")
                }
                ResultMetric("Окраска", totals.paint.known?.let { "${it.show()} м²" } ?: "Не выбрана / не определена")
                if (totals.paint.required > 0) Text("Учтено ${totals.paint.covered} из ${totals.paint.required} выбранных поверхностей")
                if (totals.paint.required > 0 && !totals.paint.complete) Notice("Неполный итог окраски")
                // This note appears only when a selected paint surface comes from a catalog item
                // marked as approximate.
                if (rows.any { it.paint != PaintMode.NONE && byId[it.catalogId]?.approximateSurface == true }) {
                    Notice("Площадь профилей — оценка без радиусов и уклонов полок")
                }
            }
        }
        if (valid && rows.isNotEmpty()) rows.forEachIndexed { index, row ->
            HorizontalDivider()
            val model = byId[row.catalogId]
            Text(model?.title ?: row.label, style = MaterialTheme.typography.titleMedium)
            Text("${fmt(row.quantity)} ${displayUnit(row.unit)} · ${results[index]?.kg?.let(::massText) ?: "масса не определена"}")
            // Links refer to rows by position, so every change to rows must keep link.row in step.
            val link = doc.links.find { it.row == index }
            if (link != null && FieldMath.stale(doc, link)) {
                Notice("Замер или масштаб изменён после переноса. Количество этой строки нужно обновить.")
                OutlinedButton(onClick = {
                    runCatching {
                        val sourceMark = doc.marks.first { it.id == link.markId }
                        val asset = doc.assets.first { it.id == sourceMark.assetId }
                        val value = requireNotNull(FieldMath.value(sourceMark, asset))
                        // The value comes from the mark's current state, so it is read again
                        // rather than taken from the link.
                        val updated = rows.toMutableList().also { it[index] = row.copy(quantity = value) }
                        // This is evaluated before saving so that a quantity the engine rejects
                        // fails here and leaves the card unchanged.
                        BomEngine.calculate(byId.getValue(row.catalogId), updated[index])
                        field.update(doc.id) {
                            it.copy(
                                rowsCsv = BomCsv.exportRows(latestRows(it).also { latest -> latest[index] = updated[index] }, byId),
                                links = it.links.map { existing -> if (existing.row == index) existing.copy(value = value) else existing },
                            )
                        }
                    }.onFailure { field.error = it.message.orEmpty() }
                }) { Text("Обновить количество из замера") }
            }
            Row {
                TextButton(onClick = { editIndex.value = index }) { Text("Изменить") }
                TextButton(onClick = { deleteIndex.value = index }) { Text("Удалить") }
            }
        }
        Button(
            onClick = { picker.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = valid && rows.size < 1000,
        ) { Text("Добавить материал в карточку") }
    }
    if (picker.value) FieldMaterialPicker(field, bom, doc.id) { picker.value = false }
    editIndex.value?.let { index ->
        val row = rows.getOrNull(index) ?: return@let
        val item = byId[row.catalogId] ?: return@let
        MaterialEditor(item, row, { editIndex.value = null }) { changed ->
            // An edited row no longer reflects the measure, so its link is dropped instead of
            // being marked stale.
            field.update(doc.id) { it.copy(rowsCsv = BomCsv.exportRows(latestRows(it).also { latest -> latest[index] = changed }, byId), links = it.links.filterNot { link -> link.row == index }) }
            editIndex.value = null
        }
    }
    deleteIndex.value?.let { index ->
        AlertDialog(
            onDismissRequest = { deleteIndex.value = null },
            confirmButton = { TextButton(onClick = {
                field.update(doc.id) { document ->
                    val updated = latestRows(document).filterIndexed { rowIndex, _ -> rowIndex != index }
                    document.copy(
                        rowsCsv = BomCsv.exportRows(updated, byId),
                        // Links after the removed row move up by one.
                        links = document.links
                            .filterNot { it.row == index }
                            .map { if (it.row > index) it.copy(row = it.row - 1) else it },
                    )
                }
                deleteIndex.value = null
            }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deleteIndex.value = null }) { Text("Отмена") } },
            title = { Text("Удалить материал?") },
            text = { Text(rows.getOrNull(index)?.let { byId[it.catalogId]?.title ?: it.label }.orEmpty()) },
        )
    }
}

@Composable
internal fun FieldMaterialPicker(field: FieldWorkspace, bom: BomWorkspace, cardId: String, markId: String? = null, onClose: () -> Unit) {
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    // If the card has been deleted, nothing is drawn, including the dialog.
    val doc = field.document(cardId) ?: return
    val mark = doc.marks.find { it.id == markId }
    val asset = doc.assets.find { it.id == mark?.assetId }
    val measured = if (mark == null || asset == null) null else FieldMath.value(mark, asset)
    // Any mark kind other than AREA is treated as a length in metres.
    val measuredUnit = if (mark?.kind == FieldMarkKind.AREA) AmountUnit.M2 else AmountUnit.M
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding().fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TextButton(onClick = onClose) { Text("Назад к карточке") }
                measured?.let { Notice("Из замера: ${fmt(it)} ${displayUnit(measuredUnit)}. Для несовместимого материала количество вводится отдельно.") }
                if (bom.ready) MaterialCatalog(bom.catalog, { selected.value = it.id }, bom)
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
    // The editor is drawn only after a catalog item is chosen; a chosen id that is gone from the
    // catalog shows nothing.
    val model = selected.value?.let { id -> bom.catalog.find { it.id == id } } ?: return
    val compatibleMeasure = measured != null && measuredUnit in BomUiModel.units(model)
    // The measured quantity is prefilled only when the material accepts the measure's unit.
    // Otherwise the editor starts empty.
    val preset = if (compatibleMeasure) BomRow(model.id, measured!!, measuredUnit, label = model.title) else null
    MaterialEditor(model, preset, { selected.value = null }, true) { row ->
        runCatching {
            val currentDoc = field.document(cardId) ?: error("Карточка удалена")
            // The rows are parsed again from the latest card state, not from the composition. This
            // keeps an edit made while the picker was open from being overwritten.
            val parsedRows = BomCsv.rows(currentDoc.rowsCsv, bom.catalog)
            require(parsedRows.none { it.error != null }) { "Сначала исправьте материалы карточки" }
            val currentRows = parsedRows.mapNotNull { it.row }
            // This matches the 1000-row limit on the add button, since the stored card may have
            // grown meanwhile.
            require(currentRows.size < 1000)
            val sameMeasure = compatibleMeasure && row.unit == measuredUnit &&
                abs(row.quantity - measured!!) <= max(1e-9, measured * 1e-9)
            field.update(cardId) { latest ->
                val catalogById = bom.catalog.associateBy { it.id }
                latest.copy(
                    rowsCsv = BomCsv.exportRows(currentRows + row, catalogById),
                    links = latest.links + listOfNotNull(if (sameMeasure && mark != null) FieldLink(currentRows.size, mark.id, measured!!, measuredUnit.text) else null),
                )
            }
            bom.recordRecent(model.id)
            selected.value = null
            onClose()
        }.onFailure { field.error = it.message.orEmpty() }
    }
}
