/*
 * Callable that closes a row menu by setting rowMenu to null.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class CloseRowMenu(
    private val rowMenu: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = null
    }
}
