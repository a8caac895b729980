/*
 * Writes the export text to the chosen document off the main thread, recording failures as the
 * workspace error.
 */
package com.renlenia.app.bom

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBom(
    workspace: BomWorkspace,
    context: Context,
    uri: Uri,
    exportText: MutableState<String>,
    exporting: MutableState<Boolean>
) {
    try {
        // "wt" truncates any existing content of the target document
        withContext(Dispatchers.IO) { requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { it.write(exportText.value.toByteArray()) } }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the coroutine rather than showing up as an export
        // error.
        throw e
    } catch (e: Exception) {
        workspace.error = e.message ?: ""
    } finally {
        // Runs on every outcome, including cancellation, so the exporting flag is always cleared.
        exporting.value = false
    }
}
