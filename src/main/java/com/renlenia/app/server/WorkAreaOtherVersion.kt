/*
 * Composes a screen that wraps a server page with native rows for back, reload, measurement
 * attachment and file attachment. The WebView is held in Compose state so that button handlers,
 * picker results and the dispose effect can reload or destroy it. Two document pickers serve
 * separate flows. One hands its pick back to a chooser the page opened. The other uploads through
 * the client, keyed by the page path captured when Файл was pressed. Finished page loads update
 * currentPath, which the attach dialog and the native upload both read.
 */
package com.renlenia.app.server

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace
import kotlinx.coroutines.launch

// Web work area: hosts the server pages in a WebView that only talks to the app host over HTTPS,
// handles back navigation, web file uploads, downloads and native file attachments.
@Composable
private fun WorkArea(
    client: ServerClient,
    fieldWorkspace: FieldWorkspace,
    bomWorkspace: BomWorkspace,
    path: String,
    onBack: () -> Unit,
    onWorkspaceChange: (String) -> Unit = {},
    onPathChange: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Stays null until the AndroidView factory runs, so every use goes through ?. and does nothing
    // before the view exists.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var message by remember { mutableStateOf("") }
    // Starts from the path argument and is overwritten on each finished load; remember has no key,
    // so a later path argument does not reset it.
    var currentPath by remember { mutableStateOf(path) }
    var showMeasureDialog by remember { mutableStateOf(false) }
    // Captured when the button is pressed, so navigating while the picker is open does not change
    // which path the file is uploaded for.
    var pendingFileKey by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Holds the page's chooser callback until it is answered with the picked file, or with null
    // when replaced or disposed.
    var uploadCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val scope = rememberCoroutineScope()

    // Result of a file chooser opened by the web page.
    val fileChooser = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uploadCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared after delivery so the dispose effect or a later chooser cannot answer the same
        // callback twice.
        uploadCallback = null
    }

    // Result of a native file pick for the current page.
    val nativeFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val key = pendingFileKey
        // Cleared before the result is checked, so a cancelled pick (uri null) also leaves no
        // stale key.
        pendingFileKey = null
        if (uri != null && key != null) {
            scope.launch {
                uploading = true
                // Success clears the message; failure shows the exception text, or an empty string
                // when it has none, which hides the message row.
                message = runCatching { client.uploadFile(context, key, uri) }.fold({ "" }, { it.message.orEmpty() })
                uploading = false
                // Reloads after both success and failure so the page shows the server's current
                // state.
                webView?.reload()
            }
        }
    }

    BackHandler {
        // Back first walks the WebView history and calls onBack only when no earlier page remains.
        if (webView?.canGoBack() == true) webView?.goBack() else onBack()
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth()) {
            // Uses the original path argument, not currentPath, so a start path such as
            // "/accounts/7" keeps the label Назад while browsing.
            TextButton(onClick = onBack) { Text(if (path.startsWith("/accounts/")) "Назад" else "Главная") }
            TextButton(onClick = {
                message = ""
                webView?.reload()
            }) { Text("Обновить") }
        }
        // isNotBlank also hides whitespace-only messages.
        if (message.isNotBlank()) Text(message)
        if (uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth()) {
            TextButton(onClick = { showMeasureDialog = true }) { Text("Замер") }
            TextButton(onClick = {
                pendingFileKey = currentPath
                nativeFile.launch(arrayOf("*/*"))
            }) { Text("Файл") }
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // Publishes the view to state from the factory, which runs once per
                    // AndroidView instance.
                    webView = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Requests carry the platform's default agent followed by this marker.
                    settings.userAgentString = settings.userAgentString + " RenleniaNative/managed-v24.22"
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webChromeClient = object : WebChromeClient() {
                        override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                            // A chooser still waiting is answered with null first, so the earlier
                            // request is closed before the new callback replaces it.
                            uploadCallback?.onReceiveValue(null)
                            uploadCallback = callback
                            fileChooser.launch(arrayOf("*/*"))
                            // Returning true tells WebView the app shows the chooser and will
                            // answer the callback.
                            return true
                        }
                    }
                    setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                        val parsed = Uri.parse(url)
                        val allowed = parsed.scheme == "https" && parsed.host == "app.workarea.example" && parsed.port == -1
                        if (allowed) scope.launch {
                            // A failed download shows its exception text, as a failed upload does.
                            val target = runCatching { client.downloadAttachment(url, contentDisposition, mimeType) }
                                .getOrElse { message = it.message.orEmpty(); return@launch }
                            Toast.makeText(context, "Файл сохранён: ${target.name}", Toast.LENGTH_LONG).show()
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val uri = request?.url ?: return true
                            val signalPath = uri.path.orEmpty()
                            when {
                                // Runs before the host check, so a matching path on any host still
                                // signals; "/bom/12" gives "bom", while "/bomx" matches nothing.
                                signalPath == "/timesheet" || signalPath.startsWith("/timesheet/") -> onWorkspaceChange("timesheet")
                                signalPath == "/bom" || signalPath.startsWith("/bom/") -> onWorkspaceChange("bom")
                                signalPath == "/field" || signalPath.startsWith("/field/") -> onWorkspaceChange("field")
                            }
                            val allowed = uri.scheme == "https" && uri.host == "app.workarea.example" && uri.port == -1
                            // True cancels the load in the WebView, so only the allowed host
                            // navigates; a null request is cancelled too.
                            return !allowed
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // A null url gives an empty path, which still becomes currentPath and
                            // is passed to onPathChange.
                            currentPath = Uri.parse(url.orEmpty()).path.orEmpty()
                            onPathChange(currentPath)
                        }
                    }
                    val sessionToken = client.sessionCookie()
                    // The page loads only inside the setCookie callback, so the first request
                    // already carries the session cookie rather than racing its write.
                    if (sessionToken == null) {
                        loadUrl("https://app.workarea.example$path")
                    } else {
                        CookieManager.getInstance().setCookie(
                            "https://app.workarea.example",
                            "renlenia_session=$sessionToken; Path=/; Secure; HttpOnly; SameSite=Lax"
                        ) { loadUrl("https://app.workarea.example$path") }
                    }
                }
            }
        )
    }
    // The dialog gets currentPath as of this recomposition, so it targets the page last finished
    // loading.
    if (showMeasureDialog) {
        MeasurementAttachDialog(
            client = client,
            workspace = fieldWorkspace,
            path = currentPath,
            onDismiss = { showMeasureDialog = false },
            onAttached = {
                message = "Замер прикреплён к объекту"
                webView?.reload()
            }
        )
    }
    // On leaving composition the WebView is destroyed and any pending chooser callback is answered
    // with null.
    DisposableEffect(Unit) { onDispose { webView?.destroy(); uploadCallback?.onReceiveValue(null) } }
}
