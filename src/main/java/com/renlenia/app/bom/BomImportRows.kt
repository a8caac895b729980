/*
 * Reads a picked CSV file on the IO dispatcher, parses it against the catalog into pending rows,
 * or stores the error text on the workspace.
 */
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
        pending.value = withContext(Dispatchers.IO) {
            BomCsv.rows(context.readLimited(uri), catalog)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine rather than showing as an import
        // error.
        throw error
    } catch (error: Exception) {
        workspace.error = error.message.orEmpty()
    }
}

// One byte over the limit is read, so BomCsv.table reports an oversized file instead of parsing a cut one.
internal fun Context.readLimited(uri: Uri): String =
    requireNotNull(contentResolver.openInputStream(uri)) { "Не удалось открыть файл" }.use { input ->
        val bytes = ByteArray(BomCsv.MAX_BYTES + 1); var size = 0
        // A single read may return fewer bytes than asked, so reading loops until end of stream or
        // a full buffer.
        while (size < bytes.size) { val read = input.read(bytes, size, bytes.size - size); if (read < 0) break; size += read }
        String(bytes, 0, size, Charsets.UTF_8)
    }
