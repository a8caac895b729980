/*
 * Passes the loading and failure flags, store and record list unchanged to loadHistory.
 */
package com.renlenia.app.pipe

import androidx.compose.runtime.MutableState

internal suspend fun pipeAppLoad(
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    store: PipeHistoryStore,
    records: MutableState<List<SavedPipe>>,
) {
    loadHistory(loading, loadFailed, store, records)
}
