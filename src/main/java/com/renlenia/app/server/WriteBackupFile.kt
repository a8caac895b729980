/*
 * Writes the local data backup into a fixed zip in a cache subfolder and returns that file.
 */
package com.renlenia.app.server

import android.content.Context

import java.io.File
import java.io.FileOutputStream

suspend fun writeBackupFile(context: Context): File {
    val dir = File(context.cacheDir, "renlenia_field_share").apply { mkdirs() }
    val file = File(dir, "Renlenia-local-data.zip")
    // Each call overwrites the earlier zip, and use closes the stream even if writing fails.
    FileOutputStream(file).use { LocalDataBackup.write(context, it) }
    return file
}
