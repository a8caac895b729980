/*
 * Callback that marks an item as being edited by writing its index and the item into two shared
 * Compose states.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class ItemEditAction(
    private val index: Int,
    private val item: MaterialItem,
    private val editSource: MutableState<Int?>,
    private val editItem: MutableState<MaterialItem?>,
) : () -> Unit {
    override fun invoke() {
        editSource.value = index
        editItem.value = item
    }
}
