package com.renlenia.app.bom

/**
 * Exposes load() as an extension with the workspace as receiver.
 */
suspend fun BomWorkspace.loadBomWorkspace() { load() }
