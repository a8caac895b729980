package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the exported text to a user-chosen document (CreateDocument's output URI).
suspend fun writeWorkshopFile(context: Context, uri: Uri, bytes: ByteArray) =
    withContext(Dispatchers.IO) {
        // The stream is closed by use even if the write throws; a null stream becomes an
        // exception.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("Файл недоступен")
    }
