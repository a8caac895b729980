/*
 * Takes a HubDocument, opens its id in the BomWorkspace, then, once that suspend call returns,
 * calls open with "bom", as openBomById does.
 */
package com.renlenia.app

import androidx.compose.runtime.MutableState
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace

suspend fun openBomItem(
    workspace: BomWorkspace,
    item: HubDocument,
    field: FieldWorkspace,
    sectionDelegate: MutableState<String>,
    toolDelegate: MutableState<String>
) {
    workspace.openDocument(item.id)
    open(field, sectionDelegate, toolDelegate, "bom")
}
