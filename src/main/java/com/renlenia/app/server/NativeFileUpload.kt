/*
 * Copies a picked content URI into a throwaway cache folder on the IO dispatcher, then attaches it
 * to object id through the client and reloads the web view. The uploading flag and status text are
 * Compose state shared with the caller, and the flag is cleared in every outcome.
 */
package com.renlenia.app.server

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.renlenia.app.field.FieldMedia
import com.renlenia.app.field.assetName
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadNativeFile(
    uploading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    uri: Uri,
    client: ServerClient,
    id: String,
    web: MutableState<WebView?>,
) {
    uploading.value = true
    error.value = "Загружаем файл…"
    try {
        withContext(Dispatchers.IO) {
            // Keeps only the last path segment, so "a\b/c.pdf" becomes "c.pdf"; line breaks become
            // underscores.
            val name = assetName(context, uri).replace('\\', '/').substringAfterLast('/')
                .replace(Regex("[\\r\\n]"), "_")
                .ifBlank { "Файл" }
            // A random subfolder keeps two uploads with the same name from colliding.
            val dir = File(context.cacheDir, "renlenia-project-upload/${UUID.randomUUID()}").apply { mkdirs() }
            val file = File(dir, name)
            try {
                // A null stream becomes an exception so the catch below reports it.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { output ->
                        FieldMedia.copyLimited(input, output, 50L * 1024L * 1024L)
                    }
                } ?: throw IllegalArgumentException("Не удалось открыть файл")
                client.attachFile(id, name, file)
            } finally {
                dir.deleteRecursively()
            }
        }
        error.value = "Файл прикреплён к объекту"
        web.value?.reload()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing up as a status
        // message.
        throw error
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось загрузить файл"
    } finally {
        uploading.value = false
    }
}
