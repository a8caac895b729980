/*
 * Opens spreadsheet content URIs for parsing and shares exported workbook files through the system
 * chooser. read looks up the display name first and then hands the opened stream to
 * TableData.read. share gets a URI for the file from FieldMedia.exportUri and sends it with a SEND
 * intent.
 */
package com.renlenia.app.tables

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.renlenia.app.field.FieldMedia
import java.io.File

object TableFiles {
    /**
     * Covers xlsx, legacy Excel, CSV, any text type and generic binary.
     */
    val types = arrayOf(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "text/*",
        "application/csv",
        "application/vnd.ms-excel",
        "application/octet-stream"
    )

    fun read(context: Context, uri: Uri): TableBook {
        // If the query returns null or no row, the name falls back to an empty string.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> cursor.takeIf { it.moveToFirst() }?.getString(0) }
            ?: ""
        // The stream closes after parsing; a null stream throws.
        return context.contentResolver.openInputStream(uri)?.use { input -> TableData.read(input, name) }
            ?: throw IllegalArgumentException("Не удалось прочитать файл")
    }

    fun share(context: Context, file: File, title: String) {
        val uri = FieldMedia.exportUri(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // The clip data together with the read-grant flag lets the receiving app open the URI.
            clipData = ClipData.newRawUri(title, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Поделиться Excel"))
    }
}
