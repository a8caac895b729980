package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.design.Picker

/** Catalog browser: search, list mode, group and type filters, favorites; a card click hands the item to onPick. */
@Composable
fun MaterialCatalog(items: List<MaterialItem>, onPick: (MaterialItem) -> Unit, workspace: BomWorkspace?) {
    val query = rememberSaveable { mutableStateOf("") }
    val mode = rememberSaveable { mutableStateOf("Все") }
    val group = rememberSaveable { mutableStateOf(MaterialGroup.ALL) }
    val type = rememberSaveable { mutableStateOf("") }
    // With no workspace, favorites and recents are empty and the list picker is hidden, so mode
    // stays at "Все".
    val favorites = workspace?.favorites.orEmpty()
    // The list is filtered again on every recomposition.
    val shown = filterMaterialCatalog(items, workspace?.recent.orEmpty(), mode, favorites, group, type, query)
    val allTypes = stringResource(R.string.ui_all_types)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input is cut to 100 characters.
        OutlinedTextField(query.value, { query.value = it.take(100) }, Modifier.fillMaxWidth().testTag("catalog_search"), label = BomScreenLabels.searchMaterialText, singleLine = true)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The filters scroll with the list, so a short screen keeps room for the materials.
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (workspace != null) Picker("Список", mode.value, listOf("Все", "Избранное", "Недавние")) { mode.value = it }
                // Titles map back to entries by first match, so group titles must stay distinct.
                // The type resets because the old one may not exist in the new group.
                Picker("Группа", group.value.title, MaterialGroup.entries.map { it.title }) { value -> group.value = MaterialGroup.entries.first { it.title == value }; type.value = "" }
                // Types come from all items in the group, not from the search result, so the
                // choice does not shrink while typing.
                val types = items.filter { group.value == MaterialGroup.ALL || MaterialGroup.of(it) == group.value }.map { it.type }.distinct()
                // A blank type means all types; picking the all-types label stores "" again.
                Picker(stringResource(R.string.ui_material_type), type.value.ifBlank { allTypes }, listOf(allTypes) + types) { type.value = if (it == allTypes) "" else it }
            } }
            if (shown.isEmpty()) item(content = BomScreenLabels.noMaterialState)
            val content = MaterialCatalogItemContent(shown, workspace, onPick, favorites)
            items(shown.size, contentType = ItemsContentTypeSelector(ItemsNullContentType, shown)) { content(this, it) }
        }
    }
}
