/*
 * Suspending task that holds the loading and failure flags, the history store and the record list,
 * so a single invoke passes them all to loadHistory.
 */
package com.renlenia.app.catalog

import androidx.compose.runtime.MutableState

import com.renlenia.app.toolkit.ToolHistory
import com.renlenia.app.toolkit.ToolRecord

internal class PipeCatalogLoadTask(
    private val loading: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val store: ToolHistory,
    private val records: MutableState<List<ToolRecord>>
) {
    suspend operator fun invoke() {
        loadHistory(loading, loadFailed, store, records)
    }
}
