/*
 * Callback that starts editing a suggestion by storing its index and the suggested item in two
 * shared Compose states.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class SuggestionEditAction(
    private val index: Int,
    private val suggestion: MaterialItem,
    private val editSource: MutableState<Int?>,
    private val editItem: MutableState<MaterialItem?>,
) : () -> Unit {
    override fun invoke() {
        editSource.value = index
        editItem.value = suggestion
    }
}
