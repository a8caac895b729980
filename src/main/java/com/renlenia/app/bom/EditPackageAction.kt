/*
 * A callback that stores its index in editPackage and then sets packageEditor, so the target index
 * is set before the flag.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class EditPackageAction(
    private val index: Int,
    private val editPackage: MutableState<Int?>,
    private val packageEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editPackage.value = index
        packageEditor.value = true
    }

}
