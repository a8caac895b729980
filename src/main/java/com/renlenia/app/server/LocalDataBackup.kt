/*
 * Writes every file found under four fixed parts of the app's private files folder into one zip.
 * Entry names are relative to that folder and use forward slashes. A missing part adds no entries,
 * because the isFile filter drops it.
 */
package com.renlenia.app.server

import android.content.Context
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip of the data kept on the phone: cards, BOMs, timesheets and the workshop project. */
object LocalDataBackup {
    private val parts = listOf("renlenia_field", "renlenia-personal-boms-v1", "renlenia-timesheets-v1.properties", "native-workshop-v2")

    fun write(context: Context, output: OutputStream) {
        val zip = ZipOutputStream(output)
        parts.map { File(context.filesDir, it) }.forEach { part ->
            part.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(context.filesDir).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // finish writes the zip's closing directory but leaves the caller's stream open.
        zip.finish()
    }
}
