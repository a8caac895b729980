/*
 * Draws a recent-pipes row at a lazy-list index and passes the select callback on to the row.
 */
package com.renlenia.app.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogPickerRecentItem(
    private val items: List<CatalogPipe>,
    private val onSelect: (CatalogPipe) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pipe = items[index]
        // The recent- prefix keeps this key apart from the plain id that CatalogPickerItem uses,
        // so id 7 becomes recent-7.
        CatalogRow(pipe = pipe, key = "recent-${pipe.id}", onSelect = onSelect)
    }
}
