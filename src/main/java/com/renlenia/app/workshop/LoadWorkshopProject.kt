package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a picked content:// URI through the ContentResolver, with a size bound,
// and decodes the text as a project.
suspend fun loadWorkshopProject(context: Context, uri: Uri): WorkshopProject =
    withContext(Dispatchers.IO) {
        // A null stream from the resolver and a failed decode both surface as the same exception,
        // so callers see one message either way.
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            String(readBytesBounded(input, 2_000_000), Charsets.UTF_8)
        } ?: throw IllegalStateException("Файл недоступен")
        // A null from decode means the text was read but is not a valid project.
        WorkshopCodec.decode(text) ?: throw IllegalStateException("Файл недоступен")
    }
