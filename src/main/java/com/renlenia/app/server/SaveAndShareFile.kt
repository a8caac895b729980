/*
 * Downloads a file through ServerClient on the IO dispatcher, exposes it as a FileProvider content
 * URI and opens a send chooser for it. errorState serves as a single status line: a progress text
 * while working, empty on success, and the failure message otherwise.
 */
package com.renlenia.app.server

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the file off the main thread and offers it through the system share chooser. */
internal suspend fun saveAndShareFile(
    context: Context, errorState: MutableState<String>, client: ServerClient,
    uri: Uri, url: String, disposition: String, mime: String,
) {
    try {
        errorState.value = "Сохраняем файл…"
        val file = withContext(Dispatchers.IO) {
            saveShareFile(client, uri, context, url, disposition, mime)
        }
        val shared = FileProvider.getUriForFile(context, "com.renlenia.app.preview.renlenia.field", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, shared)
            // Lets whichever app the user picks read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Сохранить или отправить файл"))
        // Cleared only after startActivity returns, so a chooser that fails to launch ends up in
        // the catch below.
        errorState.value = ""
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine stops it instead of being shown as a download
        // failure.
        throw error
    } catch (error: Exception) {
        errorState.value = error.message ?: "Не удалось скачать файл"
    }
}
