/*
 * Adds three entries to one row's dropdown. Each click first sets rowMenu to null, which closes
 * the menu, then stores this row's index in the state for the chosen action. Share and paint also
 * set their boolean to true.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Entries of a row's overflow menu: share, paint and delete.
@Composable
internal fun ColumnScope.BomRowMenuItems(
    index: Int,
    rowMenu: MutableState<Int?>,
    shareIndex: MutableState<Int?>,
    sharing: MutableState<Boolean>,
    paintIndex: MutableState<Int?>,
    painting: MutableState<Boolean>,
    deleteRow: MutableState<Int?>
) {
    // Only this entry has a test tag, ending in the row index so each row's item is distinct.
    DropdownMenuItem(
        text = BomScreenLabels.shareItemText,
        onClick = {
            rowMenu.value = null
            shareIndex.value = index
            sharing.value = true
        },
        modifier = Modifier.testTag("bom_share_row_" + index)
    )
    DropdownMenuItem(
        text = BomScreenLabels.itemCoatingText,
        onClick = {
            rowMenu.value = null
            paintIndex.value = index
            painting.value = true
        }
    )
    // Unlike the other two, no boolean is set here; only deleteRow gets the index.
    DropdownMenuItem(
        text = BomScreenLabels.deleteItemText,
        onClick = {
            rowMenu.value = null
            deleteRow.value = index
        }
    )
}
