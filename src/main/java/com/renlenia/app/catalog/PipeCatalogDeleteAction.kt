/*
 * Zero-argument callback that passes the saved record's id and the shared delete-id state to
 * setDeleteId.
 */
package com.renlenia.app.catalog

import androidx.compose.runtime.MutableState

import com.renlenia.app.toolkit.ToolRecord

private class PipeCatalogDeleteAction(
    private val saved: ToolRecord,
    private val deleteIdState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        setDeleteId(deleteIdState, saved.id)
    }
}
