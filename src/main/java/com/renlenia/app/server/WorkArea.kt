package com.renlenia.app.server

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pages may be granted camera video capture and nothing else.
 */
private val requiredWebPermissions = setOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

/**
 * Scheme and host are compared without regard to case, but the port must match exactly. A URL with
 * no port is only equal to a base that also has none.
 */
private fun sameOrigin(url: Uri, base: Uri): Boolean =
    url.scheme.equals(base.scheme, ignoreCase = true) &&
        url.host.equals(base.host, ignoreCase = true) &&
        url.port == base.port

@Composable
internal fun WorkArea(
    client: ServerClient,
    field: FieldWorkspace,
    bom: BomWorkspace,
    startPath: String = "/workspace/",
    onClose: () -> Unit,
    onTool: (String) -> Unit = {},
    onProvider: (String) -> Unit = {},
) {
    val context = LocalContext.current
    var tool by remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf("") }
    // The state object itself is kept so that helpers outside this function can write the error.
    var error by errorState
    val scope = rememberCoroutineScope()
    val projectIdState = remember { mutableStateOf<String?>(null) }
    var projectId by projectIdState
    var permissions by remember { mutableStateOf<Set<String>>(emptySet()) }
    var measurements by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileCallback by fileCallbackState
    val webState = remember { mutableStateOf<WebView?>(null) }
    // Every chooser result goes back to the page, with a cancelled pick sent as an empty array.
    // The callback is then cleared so it is answered only once.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        fileCallback?.onReceiveValue(if (uri == null) emptyArray() else arrayOf(uri))
        fileCallback = null
    }
    // Imports run separately from the page chooser. A cancelled pick does nothing and leaves the
    // loading and error state unchanged.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // selected is set before the picker opens, so the !! holds and the file goes to the
        // project chosen at that moment.
        scope.launch { uploadNativeFile(loadingState, errorState, context, uri, client, selected!!, webState) }
    }

    // The permission set is cleared before each fetch, so buttons for the previous project
    // disappear at once. It stays empty when no project is open.
    LaunchedEffect(projectId) {
        permissions = emptySet()
        projectId?.let {
            try {
                permissions = withContext(Dispatchers.IO) { fetchProjectPermissions(client, it) }
            } catch (err: CancellationException) { throw err } catch (err: Exception) { error = err.message.orEmpty() }
        }
    }
    // In the assistant and cad tools, back closes the work area. In every other state it only
    // clears the current tool.
    BackHandler {
        if (tool != "assistant" && tool != "cad") tool = null else onClose()
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.SpaceBetween, Alignment.Top) {
            TextButton(onClick = onClose) { Text("Назад") }
            TextButton(onClick = { error = ""; tool = "assistant" }) { Text("Помощник") }
        }
        // The action row appears only while a project is open.
        if (projectId != null) Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.Top,
        ) {
            // Both actions stay disabled while an upload is loading.
            if ("measurements.edit" in permissions) OutlinedButton(onClick = { measurements = true }, enabled = !loading, content = measureFromPhoneLabel)
            // The project id is copied into selected when the picker opens, so the upload is tied
            // to the project chosen at that moment.
            if ("files.edit" in permissions) OutlinedButton(onClick = {
                selected = projectId
                importLauncher.launch(arrayOf("*/*"))
            }, enabled = !loading, content = addFileLabel)
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, Modifier.padding(12.dp))
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { workAreaContext ->
                WebView(workAreaContext).apply {
                    // The WebView is kept so that uploads can reach it and it can be released when
                    // the screen leaves.
                    webState.value = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // These methods are exposed to page scripts as the "renlenia" object, and each
                    // one checks its input.
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun closeWorkArea() {
                            // Follows the same rule as the back key.
                            if (tool != "assistant" && tool != "cad") tool = null else onClose()
                        }
                        @JavascriptInterface
                        fun openProject(message: String?) {
                            // Surrounding spaces are trimmed, and a blank or null id closes the
                            // project.
                            projectId = message?.trim()?.ifEmpty { null }
                        }
                        @JavascriptInterface
                        fun selectProvider(message: String?) {
                            val provider = message?.trim().orEmpty()
                            // Only photos and manual are forwarded, and any other value is
                            // ignored.
                            if (provider in setOf("photos", "manual")) onProvider(provider)
                        }
                        @JavascriptInterface
                        fun openTool(message: String?) {
                            val nextTool = message?.trim()
                            // Tool names other than these three are ignored.
                            if (nextTool in setOf("assistant", "cad", "converter")) {
                                error = ""
                                // nextTool is non-null here because null is not in the set.
                                tool = nextTool!!
                                onTool(nextTool)
                            }
                        }
                    }, "renlenia")
                    webViewClient = WorkAreaWebViewClient(client, context, scope, errorState, projectIdState, onTool, onProvider, onClose)
                    setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                        val parsed = Uri.parse(url)
                        // Downloads from any other origin are ignored.
                        if (sameOrigin(parsed, Uri.parse(client.baseUrl))) scope.launch {
                            saveAndShareFile(context, errorState, client, parsed, url, contentDisposition, mimeType)
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // Permission requests from any other origin are refused outright.
                            if (!sameOrigin(request.origin, Uri.parse(client.baseUrl))) {
                                request.deny()
                                return
                            }
                            // Only resources that are both requested and listed in
                            // requiredWebPermissions are granted. If nothing overlaps, an empty
                            // grant is sent.
                            request.grant(request.resources.intersect(requiredWebPermissions).toTypedArray())
                        }
                        // Returning false means pages can never open a new window.
                        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, transport: android.os.Message): Boolean = false
                        override fun onShowFileChooser(webView: WebView, paths: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
                            // The WebView waits for exactly one answer per chooser; a request that
                            // is still pending is answered empty before being replaced, so its
                            // page is not left waiting.
                            fileCallback?.onReceiveValue(emptyArray())
                            fileCallback = paths
                            // Opening a chooser switches to the assistant tool.
                            tool = "assistant"
                            // If the picker cannot be launched, the callback is dropped and false
                            // is returned, so the WebView treats the request as not handled.
                            return runCatching {
                                openLauncher.launch(arrayOf("*/*"))
                                true
                            }.getOrElse {
                                fileCallback = null
                                error = it.message ?: "Не удалось выбрать файл"
                                false
                            }
                        }
                    }
                    // The page gets the app's session, so it opens signed in.
                    val session = client.sessionCookie()
                    // With no session the page loads at once. With a session it loads only after
                    // the cookie is set, so the first request carries it.
                    if (session == null) loadUrl(client.nativeUrl(startPath))
                    else CookieManager.getInstance().setCookie(client.baseUrl, "renlenia_session=$session; Path=/; Secure; HttpOnly; SameSite=Lax") { loadUrl(client.nativeUrl(startPath)) }
                }
            },
        )
    }
    // The dialog shows only while a project is open, so closing the project hides it. When it
    // finishes, the view switches to the converter tool.
    if (measurements && projectId != null) ProjectMeasurementDialog(field, bom, projectId!!, null, { measurements = false }, {
        error = ""
        tool = "converter"
    })
    // A pending chooser is answered and the WebView released when the screen leaves composition.
    DisposableEffect(Unit) { WorkAreaDisposableEffect(fileCallbackState, webState) }
}
