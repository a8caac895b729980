package com.renlenia.app.bom

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun importRows(
    workspace: BomWorkspace,
    context: Context,
    uri: Uri,
    catalog: List<MaterialItem>,
    pending: MutableState<List<ImportedRow>?>
) {
    try {
        // Reading and parsing run on the IO dispatcher; pending is only assigned after both
        // succeed, so a failure leaves it unchanged.
        pending.value = withContext(Dispatchers.IO) {
            BomCsv.rows(context.readLimited(uri), catalog)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an import
        // error.
        throw error
    } catch (error: Exception) {
        // A null message becomes an empty error string.
        workspace.setError(error.message.orEmpty())
    }
}
