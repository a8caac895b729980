/*
 * Parses packages from the chosen document on the IO dispatcher into pending state; failures other
 * than cancellation become the workspace error.
 */
package com.renlenia.app.bom

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPackages(
    workspace: BomWorkspace,
    context: Context,
    uri: Uri,
    pendingPackages: MutableState<List<CargoPackage>?>
) {
    try {
        // Assigned only if reading and parsing both succeed; a failure keeps the previous value.
        pendingPackages.value = withContext(Dispatchers.IO) { BomCsv.packages(context.readLimited(uri)) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        workspace.error = e.message ?: ""
    }
}
