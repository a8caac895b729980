/*
 * Writes the local data backup on the IO dispatcher, then offers it as a zip through a share
 * chooser.
 */
package com.renlenia.app.server

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareBackup(context: Context): String {
    val file = withContext(Dispatchers.IO) { writeBackupFile(context) }
    // The authority must match a FileProvider declared for the app that covers the cache folder,
    // or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "com.renlenia.app.preview.renlenia.field", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Сохранить копию данных"))
    return ""
}
