package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import com.renlenia.app.field.FieldMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a picked content:// URI through the ContentResolver, with a size bound,
// and decodes the text as a project.
suspend fun loadWorkshopProject(context: Context, uri: Uri): WorkshopProject =
    withContext(Dispatchers.IO) {
        // A null stream from the resolver surfaces as IllegalStateException; a failed decode
        // throws the codec's own JSONException or IllegalArgumentException.
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            String(FieldMedia.readBytes(input, WorkshopCodec.MAX_BYTES), Charsets.UTF_8)
        } ?: throw IllegalStateException("Файл недоступен")
        WorkshopCodec.decode(text)
    }
