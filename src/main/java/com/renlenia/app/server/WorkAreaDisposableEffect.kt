package com.renlenia.app.server

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Cancels a pending file chooser, stops the page load and releases the WebView.
class WorkAreaDisposableEffect(
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val webState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        fileCallbackState.value?.onReceiveValue(null); fileCallbackState.value = null
        webState.value?.stopLoading(); webState.value?.destroy(); webState.value = null
    }
}
