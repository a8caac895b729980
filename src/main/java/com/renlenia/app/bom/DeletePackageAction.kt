package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

private class DeletePackageAction(
    private val index: Int,
    private val deletePackage: MutableState<Int?>,
) : () -> Unit {
    /**
     * Only records the index; nothing is deleted here.
     */
    override fun invoke() {
        setDeletePackage(deletePackage, index)
    }

}
