/*
 * Renders the catalog entry at an index as a full-width card whose click runs MaterialPickAction
 * and whose body is MaterialCatalogCardContent.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class MaterialCatalogItemContent(
    private val items: List<MaterialItem>,
    private val workspace: BomWorkspace?,
    private val onPick: (MaterialItem) -> Unit,
    private val favorites: Set<String>,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // An index outside items throws, so callers must pass indices below items.size.
        val item = items.get(i)
        Card(
            onClick = remember(workspace, item, onPick) {
                MaterialPickAction(
                    workspace,
                    item,
                    onPick
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("catalog_item_${item.id}"),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
            ),
            content = {
                MaterialCatalogCardContent(
                    item,
                    workspace,
                    favorites
                )(this)
            },
        )
    }
}
