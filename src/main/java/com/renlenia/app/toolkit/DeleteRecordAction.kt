/*
 * Deleting a history record takes two steps. DeleteRecordAction only writes the record's id into
 * the shared deleteId state. DeleteRecordTask then removes its own id on Dispatchers.IO, clears
 * deleteId and reloads the records. A storage failure shows an error snackbar, and deleting goes
 * back to false in every outcome.
 */
package com.renlenia.app.toolkit

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.renlenia.app.R

internal class DeleteRecordAction(
    private val record: ToolRecord,
    private val deleteId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { deleteId.value = record.id }
}

internal class DeleteRecordTask(
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val history: ToolHistory,
    private val definition: ToolDefinition,
    private val id: Long?,
    private val deleteId: MutableState<Long?>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val records: MutableState<List<ToolRecord>>,
    private val deleting: MutableState<Boolean>,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) { history.remove(definition.id, id) }
            // This runs only after remove succeeds, so when the removal fails deleteId keeps its
            // value.
            deleteId.value = null
            reloadRecords(loading, loadError, history, definition, records)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the next handler does not report it as a storage error.
            throw error
        } catch (error: Exception) {
            snackbar.showSnackbar(context.getString(R.string.tk_storage_error))
        } finally {
            deleting.value = false
        }
    }
}
