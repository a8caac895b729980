package com.renlenia.app.toolkit

import androidx.compose.runtime.MutableState

/** Reloads the tool's history. */
internal suspend fun reloadOnOpen(
    loading: MutableState<Boolean>, loadError: MutableState<Boolean>, store: ToolHistory,
    tool: ToolDefinition, records: MutableState<List<ToolRecord>>,
) = reloadRecords(loading, loadError, store, tool, records)
