/*
 * Draws the catalog row at a lazy-list index and keys it by the pipe's own id.
 */
package com.renlenia.app.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogPickerItem(
    private val items: List<CatalogPipe>,
    private val onSelect: (CatalogPipe) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val pipe = items[index]
        CatalogRow(pipe = pipe, key = pipe.id, onSelect = onSelect)
    }
}
