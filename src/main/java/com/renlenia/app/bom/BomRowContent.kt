/*
 * Draws one bill-of-materials row inside a column: a header with the title and a per-row actions
 * menu, then amount, length, volume, paint and status lines read from the row's RowResult. The
 * shared MutableState holders are only read or passed on here; the menu items receive them so that
 * picking an action can act on this row's index. When no result exists, the calculation list at
 * the same index supplies the error text.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.renlenia.app.R
import com.renlenia.app.design.Notice
import com.renlenia.app.design.ResultLine

/**
 * Index must be a valid position in calculations, because the status line reads
 * calculations[index] whenever no quality text is available.
 */
class BomRowContent(
    private val row: BomRow,
    private val result: RowResult?,
    private val item: MaterialItem?,
    private val calculations: List<Result<RowResult>>,
    private val index: Int,
    private val rowMenu: MutableState<Int?>,
    private val shareIndex: MutableState<Int?>,
    private val sharing: MutableState<Boolean>,
    private val paintIndex: MutableState<Int?>,
    private val painting: MutableState<Boolean>,
    private val deleteRow: MutableState<Int?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(MaterialCatalogData.title(item, row), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = OpenRowMenu(index, rowMenu), Modifier.testTag("bom_actions_$index"), content = BomScreenLabels.itemActionsIcon)
                // The menu is expanded only while rowMenu holds this row's index, so one Int
                // decides which row's menu is shown.
                DropdownMenu(
                    expanded = rowMenu.value == index,
                    onDismissRequest = CloseRowMenu(rowMenu),
                ) { BomRowMenuItems(index, rowMenu, shareIndex, sharing, paintIndex, painting, deleteRow) }
            }
        }
        // For KG or T rows the right-hand value is the converted length in metres. Other units, or
        // a missing metres value, fall back to the mass text and then to the unknown string.
        val metres = if (row.unit == AmountUnit.KG || row.unit == AmountUnit.T) result?.metres?.let { "${it.show()} м" } else null
        // The left side reads as quantity, unit and an optional per-piece length, for example "3
        // шт · 6 м/шт".
        ResultLine("${fmt(row.quantity)} ${displayUnit(row.unit)}${row.length?.let { " · ${fmt(it)} м/шт" } ?: ""}", metres ?: result?.kg?.let(::massText) ?: stringResource(R.string.ui_unknown))
        // Piece rows show the total length on its own line, because their main value is mass, not
        // metres.
        if (row.unit == AmountUnit.PC) result?.metres?.let { Text("Длина: ${it.show()} м", style = MaterialTheme.typography.bodySmall) }
        if (item?.volumeBased == true) result?.materialVolume?.let { Text("Объём: ${it.show()} м³", style = MaterialTheme.typography.bodySmall) }
        if (row.paintingRequested) Text(stringResource(R.string.ui_paint_row, result?.paintArea?.show() ?: stringResource(R.string.ui_unknown)), style = MaterialTheme.typography.bodySmall)
        // If there is no result or it has no quality text, this shows the calculation's failure
        // message. When the calculation succeeded, the text is empty.
        Text(result?.massQuality ?: calculations[index].exceptionOrNull()?.message.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        if (item?.approximateSurface == true && row.paintingRequested) Text(stringResource(R.string.ui_estimated_surface), style = MaterialTheme.typography.bodySmall)
        // Because && binds tighter than ||, the notice appears when the mass is missing, or when
        // painting is requested but no paint area was computed.
        if (result?.kg == null || row.paintingRequested && result.paintArea == null) Notice(stringResource(R.string.ui_incomplete_row))
    }

}
