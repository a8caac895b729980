/*
 * Deletes a history record off the main thread, clears the pending delete id, then reloads the
 * list through loadHistory, which updates the shared loading, failure and record states. Any
 * exception other than cancellation shows a snackbar.
 */
package com.renlenia.app.catalog

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renlenia.app.toolkit.ToolHistory
import com.renlenia.app.toolkit.ToolRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Удаление по [id] и обновление истории. */
internal suspend fun deleteRecordAndReload(
    snackbar: SnackbarHostState,
    store: ToolHistory,
    id: Long?,
    deleteId: MutableState<Long?>,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    records: MutableState<List<ToolRecord>>,
    deleting: MutableState<Boolean>,
) {
    try {
        try {
            // Runs the delete on Dispatchers.IO so the store call does not block the caller's
            // thread.
            withContext(Dispatchers.IO) { deleteFromHistory(store, id) }
            // Cleared only after a successful delete, so on failure the pending id stays set.
            deleteId.value = null
            loadHistory(
                loadingState = loading,
                failedState = loadFailed,
                store = store,
                records = records,
            )
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine is not reported as a failed delete by the generic
            // catch below.
            throw e
        } catch (e: Exception) {
            // Ошибка удаления или перезагрузки показывается в snackbar.
            snackbar.showSnackbar("Не удалось удалить запись")
        }
    } finally {
        // Reset in finally, so the deleting flag drops on success, on error and on cancellation
        // alike.
        deleting.value = false
    }
}
