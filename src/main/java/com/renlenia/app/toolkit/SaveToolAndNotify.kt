package com.renlenia.app.toolkit

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renlenia.app.R
import java.util.concurrent.CancellationException

/**
 * Saves the current calculation, reloads the history when the tab with index 1 is active, then
 * reports the outcome in a snackbar. The `saving` state is always set back to false, also when
 * the save fails or is cancelled.
 */
internal suspend fun saveToolAndNotify(
    snackbar: SnackbarHostState,
    context: Context,
    store: ToolHistory,
    tool: ToolDefinition,
    snapshot: Map<String, String>,
    calculated: ToolCalculation,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadError: MutableState<Boolean>,
    records: MutableState<List<ToolRecord>>,
    saving: MutableState<Boolean>,
) {
    try {
        try {
            saveToolRecord(store, tool, snapshot, calculated)
            // The list is reloaded only when the history tab (index 1) is showing, so the new
            // record appears there at once.
            if (tab.value == 1) reloadRecords(loading, loadError, store, tool, records)
            snackbar.showSnackbar(context.getString(R.string.tk_saved))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a cancelled save is not reported as a storage error.
            throw ce
        } catch (e: Exception) {
            // A storage failure is shown as an error snackbar.
            snackbar.showSnackbar(context.getString(R.string.tk_storage_error))
        }
    } finally {
        // Runs on success, failure and cancellation, so the save control is never left stuck in
        // its saving state.
        saving.value = false
    }
}
