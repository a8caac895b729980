package com.renlenia.app.toolkit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simpan kalkulasi ke riwayat alat di Dispatchers.IO dan kembalikan id baris
 * rekaman yang baru.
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
