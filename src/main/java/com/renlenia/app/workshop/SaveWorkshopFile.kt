package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Writes the bytes to the given URI; clears the error on success, reports it on failure.
suspend fun saveWorkshopFile(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    errorState: MutableState<String>,
) {
    // Failures are caught here, so callers never see an exception from saving.
    try {
        writeWorkshopFile(context, uri, bytes)
        // A successful save clears any earlier error message.
        errorState.value = ""
    } catch (error: Exception) {
        errorState.value = "Не удалось сохранить файл: ${error.message}"
    }
}
