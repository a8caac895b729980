/*
 * Writes a local data backup to a URI supplied by the caller, doing the work on the IO dispatcher.
 * It reports progress, success or failure through a message state.
 */
package com.renlenia.app.server

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accessWindowsBackupTask(
    exportMessage: MutableState<String>,
    context: Context,
    uri: Uri,
) {
    try {
        setExportMessage(exportMessage, "Сохраняем копию…")
        withContext(Dispatchers.IO) {
            // A null stream makes requireNotNull throw, and the catch below reports that as a
            // failure. The use block closes the stream after writing.
            context.contentResolver.openOutputStream(uri).use { stream ->
                LocalDataBackup.write(context, requireNotNull(stream))
            }
        }
        setExportMessage(exportMessage, "Копия сохранена")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setExportMessage(exportMessage, "Копия не сохранена: ${e.message}")
    }
}
