/*
 * Opens document id in the BomWorkspace, and only after that suspend call returns, passes both
 * state holders to open with "bom".
 */
package com.renlenia.app

import androidx.compose.runtime.MutableState
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace

suspend fun openBomById(
    workspace: BomWorkspace,
    id: String,
    field: FieldWorkspace,
    sectionDelegate: MutableState<String>,
    toolDelegate: MutableState<String>
) {
    workspace.openDocument(id)
    open(field, sectionDelegate, toolDelegate, "bom")
}
