package com.renlenia.app.bom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.renlenia.app.design.FieldCard

@Composable
internal fun LazyItemScope.MaterialImportRowItem(
    items: List<MaterialStagedRow>, byId: Map<String, MaterialItem>, ws: BomWorkspace,
    pickRow: MutableState<Int?>, editSource: MutableState<Int?>,
    editItem: MutableState<MaterialItem?>, staged: MutableState<List<MaterialStagedRow>?>,
    list: List<MaterialStagedRow>, index: Int,
) {
    val row = items[index]
    val resolved = row.resolved
    // Null when the row is unresolved or its catalogId has no entry in byId.
    val item = resolved?.let { byId[it.catalogId] }
    // The index in the test tag makes each row's card findable on its own.
    FieldCard(modifier = Modifier.testTag("material_import_row_$index")) {
        // Passes the staged-row states through so the card content can pick, edit or update rows.
        MaterialImportFieldCardContent(
            row, resolved, item, ws, index,
            pickRow, editSource, editItem, staged, list,
        )
    }
}
