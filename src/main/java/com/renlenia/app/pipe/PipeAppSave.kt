/*
 * Saves a form snapshot and report on the IO dispatcher, reloads history only when tab 1 is
 * showing, and reports success or a storage error by snackbar.
 */
package com.renlenia.app.pipe

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renlenia.app.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pipeAppSave(
    snackbar: SnackbarHostState,
    context: Context,
    store: PipeHistoryStore,
    snapshot: PipeForm,
    report: String?,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    records: MutableState<List<SavedPipe>>,
    saving: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { store.save(snapshot, report) }
        if (tab.value == 1) loadHistory(loading, loadFailed, store, records)
        snackbar.showSnackbar(context.getString(R.string.renlenia_pipe_saved))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        snackbar.showSnackbar(context.getString(R.string.renlenia_pipe_storage_error))
    } finally {
        // Clears the saving flag after success, failure or cancellation.
        saving.value = false
    }
}
