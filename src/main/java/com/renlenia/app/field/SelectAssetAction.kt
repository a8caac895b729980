/*
 * Callback object that marks its asset as selected by passing its id to setSelectedAsset.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState

private class SelectAssetAction(private val asset: FieldAsset, private val selectedAsset: MutableState<String?>) : () -> Unit {
    override fun invoke() = setSelectedAsset(selectedAsset, asset.id)
}
