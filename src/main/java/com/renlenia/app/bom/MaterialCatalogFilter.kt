/*
 * Builds the visible catalog list from the current UI state, only reading each state holder's
 * value.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState

// Narrows the catalog by mode, group and type, then applies the text search if a query is set.
internal fun filterMaterialCatalog(
    catalog: List<MaterialItem>,
    recent: List<String>,
    modeState: MutableState<String>,
    favorites: Set<String>,
    groupState: MutableState<MaterialGroup>,
    typeState: MutableState<String>,
    queryState: MutableState<String>
): List<MaterialItem> {
    // "Недавние" keeps the order of recent and drops ids missing from the catalog; a repeated id
    // in recent yields the item twice.
    var result = when (modeState.value) {
        "Избранное" -> catalog.filter { favorites.contains(it.id) }
        "Недавние" -> recent.mapNotNull { id -> catalog.firstOrNull { it.id == id } }
        else -> catalog
    }
    // MaterialGroup.ALL passes every item; any other group must equal MaterialGroup.of for the
    // item.
    result = result.filter { groupState.value == MaterialGroup.ALL || MaterialGroup.of(it) == groupState.value }
    // A blank type disables this filter; otherwise the type must match exactly.
    if (typeState.value.isNotBlank()) {
        result = result.filter { it.type == typeState.value }
    }
    return if (queryState.value.isBlank()) {
        result
    } else {
        // Search runs last, only over the already narrowed list.
        CatalogFile.search(result, queryState.value)
    }
}
