/*
 * Clears the workspace's error text, then suspends while the workspace loads.
 */
package com.renlenia.app.bom

internal suspend fun loadBomWorkspace(workspace: BomWorkspace) {
    workspace.error = ""
    workspace.load()
}
