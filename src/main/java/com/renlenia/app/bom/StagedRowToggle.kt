/*
 * Toggle callback that copies the captured list and replaces the row at the index with a copy
 * carrying the new included flag. It then publishes the new list to the shared state.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class StagedRowToggle(
    private val list: List<MaterialStagedRow>,
    private val index: Int,
    private val row: MaterialStagedRow,
    private val staged: MutableState<List<MaterialStagedRow>?>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        val u = list.toMutableList()
        u[index] = row.copy(included = v)
        staged.value = u
    }
}
