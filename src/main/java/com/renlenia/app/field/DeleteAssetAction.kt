/*
 * Callback object that passes its asset's id to setDeleteAsset when invoked.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState

private class DeleteAssetAction(private val asset: FieldAsset, private val deleteAsset: MutableState<String?>) : () -> Unit {
    override fun invoke() = setDeleteAsset(deleteAsset, asset.id)
}
