/*
 * Renders one row of a lazy list as a clickable card and hands the row, its calculation, its
 * catalog item and the shared menu, share, paint and delete states to BomRowContent.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.renlenia.app.design.FieldCard

@Composable internal fun BomRowItem(
    scope: LazyItemScope,
    index: Int,
    items: List<BomRow>,
    calculations: List<Result<RowResult>>,
    byId: Map<String, MaterialItem>,
    selectedId: MutableState<String?>,
    editIndex: MutableState<Int?>,
    rowMenu: MutableState<Int?>,
    shareIndex: MutableState<Int?>,
    sharing: MutableState<Boolean>,
    paintIndex: MutableState<Int?>,
    painting: MutableState<Boolean>,
    deleteRow: MutableState<Int?>
) {
    with(scope) {
        val row = items[index]
        // calculations must line up with items by index; a failed calculation becomes a null
        // result instead of throwing.
        val result = calculations[index].getOrNull()
        // item is null when the row's catalog id is missing from byId.
        val item = byId[row.catalogId]
        FieldCard(
            modifier = Modifier
                .testTag("bom_row_$index")
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Открыть расчёт материала",
                    onClick = remember(selectedId, row, editIndex, index) {
                        SelectBomRow(row, index, selectedId, editIndex)
                    }
                ),
            pressFeedback = true
        ) {
            with(BomRowContent(
                row, result, item, calculations, index,
                rowMenu, shareIndex, sharing, paintIndex, painting, deleteRow
            )) { Content() }
        }
    }
}
