/*
 * Renders one staged import row as card content: an include checkbox with the source line and
 * name, the file's raw quantity and unit, any issue notice, and, when both a BOM row and a catalog
 * item are present, the confirmed selection with its computed mass. Included rows with no BOM row
 * get catalog suggestion buttons. Every click is handed to an action object built from the row
 * index and the caller's MutableState holders (pickRow, editSource, editItem, staged), so all
 * state changes land in the caller's state.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.renlenia.app.design.Notice

// Card content for one staged row of the imported material file.
@Composable
internal fun ColumnScope.MaterialImportFieldCardContent(
    stagedRow: MaterialStagedRow,
    bomRow: BomRow?,
    item: MaterialItem?,
    workspace: BomWorkspace,
    index: Int,
    pickRow: MutableState<Int?>,
    editSource: MutableState<Int?>,
    editItem: MutableState<MaterialItem?>,
    staged: MutableState<List<MaterialStagedRow>?>,
    list: List<MaterialStagedRow>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = stagedRow.included,
            onCheckedChange = StagedRowToggle(list, index, stagedRow, staged)
        )
        // A blank name falls back to a placeholder, so the title always shows the line number
        // followed by some text.
        val name = stagedRow.source.name
        Text(
            "Строка ${stagedRow.source.line}: " + (if (name.isBlank()) "Без наименования" else name),
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.titleMedium
        )
    }
    val quantity = stagedRow.source.quantity
    val unit = stagedRow.source.unit
    // Quantity and unit fall back separately, so a row with both blank still shows two
    // placeholders joined by a space.
    Text(
        "В файле: " + (if (quantity.isBlank()) "нет количества" else quantity) + " " +
            (if (unit.isBlank()) "единица не указана" else unit),
        style = MaterialTheme.typography.bodyMedium
    )
    stagedRow.source.issue?.let { issue ->
        Notice(issue)
    }
    // Both values are required here; a BOM row without a resolved item shows no confirmation
    // block.
    if (bomRow != null && item != null) {
        Text("Выбрано: " + item.title)
        Text(
            fmt(bomRow.quantity) + " " + displayUnit(bomRow.unit) + " · " +
                massText(BomEngine.calculate(item, bomRow).kg!!)
        )
        Text("Подтверждено", color = MaterialTheme.colorScheme.primary)
    }
    // Offer catalog suggestions only while the row is included and not yet matched.
    if (stagedRow.included && bomRow == null) {
        MaterialImport.suggestions(stagedRow.source, workspace.catalog).forEach { suggestion ->
            OutlinedButton(
                onClick = SuggestionEditAction(index, suggestion, editSource, editItem),
                modifier = Modifier.fillMaxWidth()
            ) {
                SuggestionCheckLabel(suggestion)
            }
        }
    }
    // Disabled while the row is excluded, so matching can't start for a row that won't be
    // imported.
    OutlinedButton(
        onClick = PickRowAction(index, pickRow),
        modifier = Modifier.fillMaxWidth().testTag("material_import_match_$index"),
        enabled = stagedRow.included
    ) {
        PickRowLabel(bomRow)
    }
    // Uses the same condition as the confirmation block, so editing is offered only next to a
    // confirmed selection.
    if (bomRow != null && item != null) {
        TextButton(
            onClick = ItemEditAction(index, item, editSource, editItem),
            enabled = stagedRow.included
        ) {
            Text("Изменить")
        }
    }
}
