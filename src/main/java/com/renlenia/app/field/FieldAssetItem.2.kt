package com.renlenia.app.field

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renlenia.app.design.FieldCard

/**
 * Renders the asset at index inside a card; both selection and pending-delete state are shared
 * with the caller.
 */
@Composable
fun LazyItemScope.FieldAssetItem(items: List<FieldAsset>, index: Int, field: FieldWorkspace, selectedAsset: MutableState<String?>, deleteAsset: MutableState<String?>) {
    val asset = items[index]
    FieldCard { FieldAssetCardContent(field, asset, selectedAsset, deleteAsset) }
}
