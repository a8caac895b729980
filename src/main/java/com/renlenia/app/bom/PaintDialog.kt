/*
 * Full-screen dialog that previews a paint plan for the given BOM rows and hands the updated rows
 * back to the caller. The plan is recomputed from the rows, item map, chosen surface preset and
 * the ends flag whenever any of them changes. It shows the painted area, how many positions
 * change, which are skipped, and any warnings. The dialog itself changes nothing: applying passes
 * `plan.rows` to `onApply`, and closing is left to the caller through `onClose`.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.R
import com.renlenia.app.design.Disclosure
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel

/**
 * Module-visible so other dialogs can reuse it; here it is the content of the back `IconButton`.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.renlenia_arrow_back),
        contentDescription = "Назад"
    )
}

private val applyToSavedPositionsButton: @Composable RowScope.() -> Unit = {
    Text("Применить к сохранённым позициям")
}

private val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

@Composable
fun PaintDialog(
    rows: List<BomRow>,
    items: Map<String, MaterialItem>,
    singlePosition: Boolean,
    onClose: () -> Unit,
    onApply: (List<BomRow>) -> Unit
) {
    // Both choices are saveable, so they survive configuration changes. The defaults are the OUTER
    // preset and no ends.
    var preset by rememberSaveable { mutableStateOf(PaintPreset.OUTER) }
    var endsChecked by rememberSaveable { mutableStateOf(false) }
    // Computed during composition and cached per input set. `runCatching` turns a failing
    // calculation into a result object, so the error is shown as a notice instead of thrown from
    // composition.
    val result = remember(rows, items, preset, endsChecked) {
        runCatching { BomOperations.paint(rows, items, preset, endsChecked) }
    }
    val plan = result.getOrNull()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The back icon, the system dismiss and the cancel button all call the same
                    // `onClose`.
                    IconButton(onClick = onClose, content = backIcon)
                    Text(
                        if (singlePosition) {
                            "Окраска позиции"
                        } else {
                            "Окраска ведомости"
                        },
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Text(
                    "Количество и размеры берутся из сохранённых позиций.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Picker(
                    "Поверхности",
                    preset.title,
                    PaintPreset.entries.map { it.title }
                ) { value -> preset = PaintPreset.entries.first { it.title == value } }
                // For NONE the checkbox is hidden, but `endsChecked` keeps its value and is still
                // passed to the calculation.
                if (preset != PaintPreset.NONE) {
                    CheckRow(
                        endsChecked,
                        { endsChecked = it },
                        "Добавить торцы / кромки целых деталей",
                        "paint_plan_ends"
                    )
                }
                if (plan != null) {
                    ResultPanel(
                        Modifier
                            .fillMaxWidth()
                            .testTag("paint_plan_result")
                    ) {
                        ResultMetric(
                            "Площадь окраски",
                            if (plan.area.required == 0) {
                                "Окраска снята"
                            } else {
                                plan.area.known?.let { "${it.show()} м²" } ?: "Не определена"
                            },
                            true
                        )
                        // `updated` is measured against every row passed in, e.g. "4 of 6" when
                        // two rows are left unchanged.
                        Text("Будет обработано: ${plan.updated} из ${rows.size} позиций")
                        if (plan.skipped.isNotEmpty()) {
                            Text(
                                "Останутся с прежними настройками: ${plan.skipped.size}"
                            )
                        }
                        // Shown when the area total does not cover every position that needs it,
                        // e.g. 3/5 when two of five positions lack the data.
                        if (!plan.area.complete) {
                            Text(
                                "Неполный итог: ${plan.area.covered}/${plan.area.required} позиций"
                            )
                        }
                    }
                    // Disabled when the plan changes no positions. The dialog stays open after
                    // applying unless `onApply` closes it.
                    Button(
                        onClick = { onApply(plan.rows) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("paint_plan_apply"),
                        enabled = plan.updated > 0
                    ) {
                        Text("Применить к ведомости")
                    }
                    // Listed only when there is something to explain. Whether any positions were
                    // skipped is passed as the disclosure's second argument.
                    if (plan.skipped.isNotEmpty() || plan.warnings.isNotEmpty()) {
                        Disclosure(
                            "Что учтено в расчёте",
                            plan.skipped.isNotEmpty()
                        ) {
                            plan.skipped.forEach { Text(it) }
                            plan.warnings.forEach { Text(it) }
                        }
                    }
                } else {
                    // Reached only when the calculation threw; a null message gives an empty
                    // notice.
                    Notice(result.exceptionOrNull()?.message.orEmpty(), true)
                }
                Text(
                    "Площадь относится к выбранным поверхностям. " +
                        "Слои и расход краски рассчитываются отдельно.",
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = onClose, content = cancelButton)
            }
        }
    }
}
