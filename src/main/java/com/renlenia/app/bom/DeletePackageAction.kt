/*
 * Used as a plain () -> Unit callback, it writes its fixed index into the deletePackage state.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

internal class DeletePackageAction(
    private val index: Int,
    private val deletePackage: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        deletePackage.value = index
    }

}
