package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.R
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.ResultLine
import com.renlenia.app.design.ResultPanel

/** Row editor for one catalog item: amount, pieces' size, paint, cargo place and density, with the live result. */
@Composable
fun MaterialEditor(
    item: MaterialItem,
    initial: BomRow?,
    onClose: () -> Unit,
    adding: Boolean = false,
    onSave: (BomRow) -> Unit,
) {
    val units = BomUiModel.units(item)
    var unit by rememberSaveable(item.id) { mutableStateOf(initial?.unit ?: units.first()) }
    var quantity by rememberSaveable(item.id) { mutableStateOf(initial?.quantity?.let(::fmt).orEmpty()) }
    var length by rememberSaveable(item.id) { mutableStateOf(initial?.length?.let(::fmt).orEmpty()) }
    var width by rememberSaveable(item.id) { mutableStateOf(initial?.width?.let(::fmt).orEmpty()) }
    var paint by rememberSaveable(item.id) { mutableStateOf(initial?.paint ?: PaintMode.NONE) }
    var ends by rememberSaveable(item.id) { mutableStateOf(initial?.ends ?: false) }
    var packageId by rememberSaveable(item.id) { mutableStateOf(initial?.packageId.orEmpty()) }
    var label by rememberSaveable(item.id) { mutableStateOf(initial?.label?.ifBlank { null } ?: item.title) }
    var confirmed by rememberSaveable(item.id) { mutableStateOf(initial?.confirmedDensity ?: false) }
    val snapshot = initial?.densitySnapshot
    var choice by rememberSaveable(item.id) { mutableStateOf(snapshot?.origin ?: "NONE") }
    var density by rememberSaveable(item.id) { mutableStateOf(snapshot?.let { fmt(if (it.upper) it.high else it.low) }.orEmpty()) }
    var densityMax by rememberSaveable(item.id) { mutableStateOf(snapshot?.takeIf { !it.upper && it.high != it.low }?.high?.let(::fmt).orEmpty()) }
    var upper by rememberSaveable(item.id) { mutableStateOf(snapshot?.upper ?: false) }
    var source by rememberSaveable(item.id) { mutableStateOf(snapshot?.source.orEmpty()) }
    fun number(text: String) = text.ifBlank { null }?.let(BomCsv::number)
    val row = runCatching {
        val chosen = when (choice) {
            "CATALOG" -> DensityReference.catalog(item)
            "STEEL_REFERENCE" -> DensityReference.steel
            "CONCRETE_CLASS" -> DensityReference.concreteClass
            "PASSPORT", "ASSUMPTION" -> BomCsv.number(density).let { if (upper) DensitySnapshot(0.0, it, true, source, choice) else DensitySnapshot(it, number(densityMax) ?: it, false, source, choice) }
            else -> null
        }
        BomRow(
            // A prefilled quantity left as shown keeps its unrounded value.
            item.id, initial?.quantity?.takeIf { fmt(it) == quantity } ?: BomCsv.number(quantity), unit, number(length), number(width), paint, ends && paint != PaintMode.NONE, packageId.trim(),
            initial?.basis, confirmed, if (item.volumeBased) label.trim().take(180) else initial?.label ?: item.title, chosen, initial?.paintEnabled ?: true,
        )
    }
    val calculation = row.mapCatching { BomEngine.calculate(item, it) }
    val result = calculation.getOrNull()
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = backIcon)
                    Text(item.title, style = MaterialTheme.typography.titleLarge)
                }
                Text(item.source.substringBefore("http").trim(), style = MaterialTheme.typography.bodySmall)
                if (item.volumeBased) OutlinedTextField(label, { label = it.take(180) }, Modifier.fillMaxWidth().testTag("material_label"), label = { Text("Наименование") }, singleLine = true)
                Picker(stringResource(R.string.ui_enter_in), displayUnit(unit), units.map(::displayUnit)) { value -> unit = units.first { displayUnit(it) == value } }
                NumberField(quantity, stringResource(R.string.ui_quantity), testId = "material_quantity") { quantity = it }
                if (BomUiModel.needsLength(item, unit, initial?.basis) || length.isNotBlank()) NumberField(length, stringResource(R.string.ui_piece_length), testId = "material_length") { length = it }
                if (BomUiModel.needsWidth(item, unit, initial?.basis) || width.isNotBlank()) NumberField(width, stringResource(R.string.ui_piece_width), testId = "material_width") { width = it }
                val modes = BomUiModel.paintModes(item)
                if (modes.size > 1) {
                    Picker(stringResource(R.string.ui_paint_mode), paint.text, modes.map { it.text }) { value -> paint = modes.first { it.text == value } }
                    if (paint != PaintMode.NONE) CheckRow(ends, { ends = it }, stringResource(R.string.ui_ends), "material_ends")
                }
                OutlinedTextField(packageId, { packageId = it.take(80) }, Modifier.fillMaxWidth().testTag("material_package"), label = { Text(stringResource(R.string.ui_package_code)) }, singleLine = true)
                if (item.densityConfirmation) CheckRow(confirmed, { confirmed = it }, stringResource(R.string.ui_confirm_density), "material_confirm_density")
                if (DensityReference.supports(item)) DensityControls(item, choice, { choice = it }, density, { density = it }, densityMax, { densityMax = it }, upper, { upper = it }, source, { source = it })
                if (result != null) ResultPanel(Modifier.fillMaxWidth().testTag("material_result")) {
                    ResultLine(stringResource(R.string.ui_mass), result.kg?.let(::massText) ?: stringResource(R.string.ui_unknown))
                    result.metres?.let { ResultLine(stringResource(R.string.ui_length_result), "${it.show()} м") }
                    result.pieces?.let { ResultLine(stringResource(R.string.ui_pieces_result), "${it.show()} шт") }
                    result.materialVolume?.let { ResultLine(stringResource(R.string.ui_material_volume), "${it.show()} м³") }
                    if (paint != PaintMode.NONE) ResultLine(stringResource(R.string.ui_paint_area), result.paintArea?.let { "${it.show()} м²" } ?: stringResource(R.string.ui_unknown))
                    Text(result.massQuality, style = MaterialTheme.typography.bodySmall)
                    result.notes.forEach { Notice(it) }
                } else if (quantity.isNotBlank()) Notice(calculation.exceptionOrNull()?.message.orEmpty(), true)
                Button(
                    onClick = { onSave(row.getOrThrow()) },
                    enabled = calculation.isSuccess,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("material_save"),
                ) { Text(stringResource(if (adding) R.string.ui_add_to_bom else R.string.ui_save_changes)) }
            }
        }
    }
}
