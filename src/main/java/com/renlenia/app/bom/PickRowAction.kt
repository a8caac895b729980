/*
 * Callback that stores the given index as the picked row in a shared Compose state.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class PickRowAction(
    private val index: Int,
    private val pickRow: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        pickRow.value = index
    }
}
