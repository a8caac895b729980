/*
 * Shows a converter whose result is recomputed on every recomposition from three saved text
 * states: the typed value, the source unit and the target unit. The value is parsed by
 * BomCsv.number and passed with both units to UnitConverter.convert inside runCatching. A parse or
 * conversion failure therefore shows its message in a Notice instead of the result panel. Picking
 * a source unit keeps the target only while it is still in BomUiModel.compatibleUnits for that
 * source.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel
import com.renlenia.app.design.ToolHeading

/** Converter within one quantity: length, area, volume or mass. */
@Composable
fun UnitsScreen() {
    // Held as text rather than a number so the field can show partial input; rememberSaveable
    // keeps it and both units across configuration changes.
    var value by rememberSaveable { mutableStateOf("1") }
    var from by rememberSaveable { mutableStateOf("м") }
    var to by rememberSaveable { mutableStateOf("мм") }
    // Not remembered, so it runs on every recomposition, and any exception from parsing or
    // converting becomes the failure shown below.
    val result = runCatching { UnitConverter.convert(BomCsv.number(value), from, to) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ToolHeading("Конвертер единиц", "units")
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.ui_units_hint), style = MaterialTheme.typography.bodyMedium)
            NumberField(value, stringResource(R.string.ui_value), close = true, testId = "units_value") { value = it }
            // If the current target is not compatible with the new source, it becomes the first
            // compatible unit that differs from the source; first needs at least one such unit in
            // that list.
            Picker(stringResource(R.string.ui_from), from, UnitConverter.names) { unit -> from = unit; if (to !in BomUiModel.compatibleUnits(unit)) to = BomUiModel.compatibleUnits(unit).first { it != unit } }
            Picker(stringResource(R.string.ui_to), to, BomUiModel.compatibleUnits(from)) { to = it }
            // Swaps the two units through a temporary; the target picker's options are then
            // recomputed from the new source on the next composition.
            OutlinedButton({ val previous = from; from = to; to = previous }, Modifier.fillMaxWidth().testTag("units_swap"), content = BomScreenLabels.swapText)
            // On failure the exception message is shown as an error notice, or an empty string if
            // the exception has no message.
            result.getOrNull()?.let { converted ->
                ResultPanel(Modifier.fillMaxWidth().testTag("units_result")) { ResultMetric(stringResource(R.string.ui_result), "${fmt(converted)} $to", true) }
            } ?: Notice(result.exceptionOrNull()?.message.orEmpty(), true)
            Text(stringResource(R.string.ui_units_note), style = MaterialTheme.typography.bodySmall)
            BomScreenLabels.unitsSourceText(this)
        }
    }
}
