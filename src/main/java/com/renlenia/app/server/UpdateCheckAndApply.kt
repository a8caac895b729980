/*
 * Runs the update check on the IO dispatcher, then applies the catalog to the workspace if it is
 * empty.
 */
package com.renlenia.app.server

import com.renlenia.app.bom.BomWorkspace

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateCheckAndApply(bom: BomWorkspace, updates: CatalogUpdates, client: ServerClient): String {
    val status = withContext(Dispatchers.IO) { updateCheck(updates, client) }
    bom.applyCatalogIfEmpty()
    // The check's status is returned whether or not anything was applied.
    return status
}
