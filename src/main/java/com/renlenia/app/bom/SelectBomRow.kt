/*
 * Callable that selects a row, writing its catalog id to selectedId and its position to editIndex,
 * in that order.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class SelectBomRow(
    private val row: BomRow,
    private val index: Int,
    private val selectedId: MutableState<String?>,
    private val editIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = row.catalogId
        editIndex.value = index
    }
}
