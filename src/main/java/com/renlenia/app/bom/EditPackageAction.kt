package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

private class EditPackageAction(
    private val index: Int,
    private val editPackage: MutableState<Int?>,
    private val packageEditor: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The index is stored before the editor is opened, so the editor can read which package it
     * edits.
     */
    override fun invoke() {
        setEditPackage(editPackage, index)
        setPackageEditor(packageEditor, true)
    }

}
