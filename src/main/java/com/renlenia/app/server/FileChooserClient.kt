/*
 * Bridges WebView file inputs to a document picker. The WebView's callback is kept in shared
 * Compose state so the picker's result handler can answer it later. The page's accept types become
 * the picker's MIME filter.
 */
package com.renlenia.app.server

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Forwards onShowFileChooser into a document picker; the picked file is handed back through the
// stored callback. Any callback still pending is cancelled first.
internal class FileChooserClient(
    private val htmlFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val errorState: MutableState<String>,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        getFileCallback(fileCallbackState)?.onReceiveValue(null)
        setFileCallback(fileCallbackState, filePathCallback)
        val mimeTypes = fileChooserParams.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .ifEmpty { listOf("*/*") }
        try {
            htmlFile.launch(mimeTypes.toTypedArray())
        } catch (e: Exception) {
            // If the launch fails, the stored callback is cleared and answered with null, so the
            // page is not left waiting.
            setFileCallback(fileCallbackState, null)
            filePathCallback.onReceiveValue(null)
            setError(errorState, "Не удалось выбрать файл")
            return false
        }
        return true
    }
}
