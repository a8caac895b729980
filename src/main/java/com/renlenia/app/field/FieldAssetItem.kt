/*
 * Builds the list entry for one asset. FieldAssetItem picks the asset by index and wraps
 * FieldAssetCardContent in a FieldCard. The card shows a preview, the name, a hint that depends on
 * the asset kind, and two buttons. Each button only passes the asset id to a shared MutableState
 * helper, setSelectedAsset or setDeleteAsset.
 */
package com.renlenia.app.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.FieldCard

@Composable
internal fun ColumnScope.FieldAssetCardContent(field: FieldWorkspace, asset: FieldAsset, selectedAsset: MutableState<String?>, deleteAsset: MutableState<String?>) {
    AssetPreview(field.store, asset)
    Text(asset.name, style = MaterialTheme.typography.titleMedium)
    // PDF assets count pages by the length of sizes, so a sizes list of three entries reads as
    // three pages; every other kind gets the manual-measuring hint.
    Text(if (asset.kind == FieldAssetKind.PDF) "${asset.sizes.size} страниц · масштаб задаётся для каждой страницы" else "Размеры вводятся по фактическому замеру",
        style = MaterialTheme.typography.bodyMedium)
    Button(
        onClick = { setSelectedAsset(selectedAsset, asset.id) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("field_asset_" + asset.id),
        content = FieldScreenLabels.openAndMarkLabel
    )
    TextButton(onClick = { setDeleteAsset(deleteAsset, asset.id) }, content = FieldScreenLabels.deleteAssetLabel)
}

@Composable
fun LazyItemScope.FieldAssetItem(items: List<FieldAsset>, index: Int, field: FieldWorkspace, selectedAsset: MutableState<String?>, deleteAsset: MutableState<String?>) {
    // The index must lie within items, or this lookup throws.
    val asset = items[index]
    FieldCard { FieldAssetCardContent(field, asset, selectedAsset, deleteAsset) }
}
