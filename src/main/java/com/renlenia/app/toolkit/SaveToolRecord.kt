package com.renlenia.app.toolkit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the calculation to the tool's history on Dispatchers.IO and returns the row id of the
 * new record.
 */
internal suspend fun saveToolRecord(
    store: ToolHistory,
    tool: ToolDefinition,
    snapshot: Map<String, String>,
    calculated: ToolCalculation,
): Long = withContext(Dispatchers.IO) {
    // Blocking storage work runs on the IO dispatcher so callers on the main thread are not
    // blocked; the record keeps the tool's id and version.
    store.save(tool.id, tool.version, snapshot, calculated.report)
}
