/*
 * Deletes one history entry on the IO dispatcher, then clears the pending delete id and reloads
 * the list into the shared Compose states. A storage failure shows a snackbar instead.
 * Cancellation is rethrown. The deleting flag is reset on every exit path.
 */
package com.renlenia.app.pipe

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renlenia.app.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PipeDeleteTask(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val store: PipeHistoryStore,
    private val id: Long?,
    private val deleteIdState: MutableState<Long?>,
    private val loadingState: MutableState<Boolean>,
    private val loadFailedState: MutableState<Boolean>,
    private val recordsState: MutableState<List<SavedPipe>>,
    private val deletingState: MutableState<Boolean>,
) {
    /** Deletes the entry, then reloads the history list. */
    suspend fun delete() {
        try {
            // A null id skips the store call, but the id is still cleared and the list still
            // reloads.
            withContext(Dispatchers.IO) { store.delete(id ?: return@withContext) }
            deleteIdState.value = null
            loadHistory(loadingState, loadFailedState, store, recordsState)
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a storage error by the
            // catch below.
            throw cancelled
        } catch (_: Exception) {
            snackbarHostState.showSnackbar(context.getString(R.string.renlenia_pipe_storage_error))
        } finally {
            deletingState.value = false
        }
    }
}
