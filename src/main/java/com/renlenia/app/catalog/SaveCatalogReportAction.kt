/*
 * Saves a catalog form snapshot and its report text to the tool history on the IO dispatcher, then
 * shows a snackbar for success or failure. The caller's saving flag is cleared on every exit path,
 * including cancellation.
 */
package com.renlenia.app.catalog

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renlenia.app.toolkit.ToolHistory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveCatalogReportAction(
    private val snackbar: SnackbarHostState,
    private val store: ToolHistory,
    private val snapshot: CatalogForm,
    private val report: String,
    private val saving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            try {
                // The store write runs off the caller's dispatcher, and the snackbar calls after
                // it resume in the caller's context.
                withContext(Dispatchers.IO) {
                    store.save("pipe_catalog", "catalog-calc-1.0", snapshot.snapshot(), report)
                }
                snackbar.showSnackbar("Расчёт сохранён")
            } catch (saveError: CancellationException) {
                // Cancellation is rethrown rather than reported as a save failure.
                throw saveError
            } catch (saveError: Exception) {
                snackbar.showSnackbar("Не удалось сохранить расчёт")
            }
        } finally {
            // Reset in finally so the flag never stays true after a failed or cancelled save.
            saving.value = false
        }
    }
}
