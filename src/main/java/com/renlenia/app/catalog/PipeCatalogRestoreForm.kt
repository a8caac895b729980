/*
 * Callback that applies a restored form and then switches to the calculate screen.
 */
package com.renlenia.app.catalog

import androidx.compose.runtime.MutableState

internal class PipeCatalogRestoreForm(
    private val restored: CatalogForm?,
    private val formState: MutableState<CatalogForm>,
    private val screenState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // With no restored form, the form and the screen are left unchanged.
        val form = restored ?: return
        setCatalogForm(formState, form)
        setScreen(screenState, "calculate")
    }
}
