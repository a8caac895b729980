/*
 * Callable that opens a row menu by writing its fixed index into rowMenu.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class OpenRowMenu(
    private val index: Int,
    private val rowMenu: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = index
    }
}
