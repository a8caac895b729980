package com.renlenia.app.server

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import java.io.File

// Fetches a server file through ServerClient and writes it into the app cache, returning the file
// for sharing.
internal fun saveShareFile(
    client: ServerClient,
    uri: Uri,
    context: Context,
    url: String,
    contentDisposition: String,
    mimeType: String,
): File {
    // Rebuild path plus encoded query, leaving the escaping untouched.
    val query = uri.encodedQuery
    val bytes = client.get(
        uri.encodedPath + (if (query == null) "" else "?$query"),
        maxBytes = 50 * 1024 * 1024,
    )
    val dir = File(context.cacheDir, "renlenia_field_share").apply { mkdirs() }
    // Keep only the last path segment so the name cannot leave the share directory; line breaks
    // become "_".
    val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
        .replace('\\', '/')
        .substringAfterLast('/')
        .replace(Regex("[\\r\\n]"), "_")
    // Overwrites any earlier file with the same name.
    return File(dir, name).also { it.writeBytes(bytes) }
}
