package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a picked content:// URI through the ContentResolver, with a size bound,
// and decodes the text as a project.
suspend fun loadWorkshopProject(context: Context, uri: Uri): WorkshopProject =
    withContext(Dispatchers.IO) {
        // A null stream from the resolver surfaces as IllegalStateException; a failed decode
        // throws the codec's own JSONException or IllegalArgumentException.
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            String(readBytesBounded(input, 2_000_000), Charsets.UTF_8)
        } ?: throw IllegalStateException("Файл недоступен")
        WorkshopCodec.decode(text)
    }

// Reads the whole stream, failing as soon as it passes the limit.
fun readBytesBounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(16 * 1024)
    while (true) {
        val read = input.read(buffer); if (read < 0) break
        require(output.size() + read <= limit) { "Файл превышает допустимый размер" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
