/*
 * Keeps an embedded WebView on one HTTPS server origin and connects it to the native app.
 * Navigation elsewhere is blocked, OAuth start links and the root and workshop pages go to
 * callbacks, and +7 tel links go to the dialer. After each page load it checks the app's session
 * against the WebView cookie store and publishes the open project id. Both session changes,
 * clearing and adopting, call AccessSignals.changed() before onClose.
 */
package com.renlenia.app.server

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkAreaWebViewClient(
    private val client: ServerClient, private val context: Context,
    private val scope: CoroutineScope, private val errorState: MutableState<String>,
    private val projectIdState: MutableState<String?>,
    private val onTool: (String) -> Unit, private val onProvider: (String) -> Unit,
    private val onClose: () -> Unit,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // Parsed once for both checks. A path /projects/<36 hex-or-dash chars>/ or the same with
        // materials/ yields that id; any other path or host yields null.
        val finishedUrl = Uri.parse(url)
        // Landing on the login page without a session cookie means the server
        // dropped the session; mirror that locally.
        if (finishedUrl.scheme == "https" && finishedUrl.host == "app.service.example" &&
            finishedUrl.path == "/accounts/login/" && client.sessionCookie() != null
        ) {
            // getCookie returns a header like "a=1; renlenia_session=xyz" or null. With orEmpty,
            // null becomes a single empty entry, which counts as no session.
            val activeOrigin = CookieManager.getInstance().getCookie("https://app.service.example")
            val activeCookies = activeOrigin.orEmpty().split(';')
            if (activeCookies.none { it.trim().startsWith("renlenia_session=") }) {
                client.clearSession()
                AccessSignals.changed()
                onClose()
            }
        }
        // Track the project currently open in the web view, or null outside a project page.
        projectIdState.value = Regex("""^/projects/([0-9a-f-]{36})/(?:materials/)?$""")
            .find(finishedUrl.path.orEmpty())?.groupValues?.get(1)
            .takeIf { finishedUrl.scheme == "https" && finishedUrl.host == "app.service.example" }
    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The tel check comes before the origin filter, which would otherwise block it.
        val url = request.url
        // Phone numbers are handed to the system dialer.
        if (request.isForMainFrame && url.scheme == "tel" &&
            Regex("""\+7[0-9]{10}""").matches(url.schemeSpecificPart)
        ) {
            // ACTION_DIAL only fills in the dialer. If no app handles it, the thrown error becomes
            // a status message. Returning true keeps the WebView from loading the tel URL.
            runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, url)) }
                .onFailure { errorState.value = "Не удалось открыть набор номера" }
            return true
        }
        // Anything outside the server origin stays out of the work area.
        if (url.scheme != "https" || url.host != "app.service.example" || url.port != -1) {
            // port != -1 rejects any explicit port, even on the same host. Only main-frame
            // navigations show the message; other blocked requests fail silently.
            if (request.isForMainFrame) errorState.value = "Эта ссылка открывается отдельно от рабочей области."
            return true
        }
        // matchEntire needs the full path: /accounts/oauth/vk/start/ gives "vk", while
        // /accounts/oauth/vk/start/x gives null and loads normally.
        val oauthStart = Regex("""^/accounts/oauth/(yandex|vk)/start/$""")
            .matchEntire(url.path.orEmpty())?.groupValues?.get(1)
        if (request.isForMainFrame && oauthStart != null) {
            onProvider(oauthStart)
            return true
        }
        // Tool choice: /#measure gives "cards", / with no fragment gives "home", /#other gives
        // "other", and /tools/workshop/ gives "workshop" whatever the fragment.
        if (request.isForMainFrame && url.path in setOf("/", "/tools/workshop/")) {
            // These pages have native counterparts; leave the web view and open the matching tool.
            val tool = if (url.path == "/tools/workshop/") "workshop" else mapOf(
                "measure" to "cards", "home" to "home",
            )[url.fragment] ?: url.fragment ?: "home"
            // "renlenia_session=abc" gives "abc"; substringAfter keeps any later '=' inside the
            // value.
            val activeSessionCookie = CookieManager.getInstance().getCookie("https://app.service.example")
                .orEmpty().split(';').map(String::trim)
                .firstOrNull { it.startsWith("renlenia_session=") }?.substringAfter('=')
            // A session cookie set by the website replaces the app's session before switching.
            if (activeSessionCookie != null && activeSessionCookie != client.sessionCookie()) {
                // Runs asynchronously while true is returned at once, so the WebView stays on its
                // current page. On failure it neither closes nor switches tools.
                scope.launch {
                    try {
                        // Only the ServerClient call moves to IO; the callbacks that follow run in
                        // the scope's own context.
                        withContext(Dispatchers.IO) { client.adoptBrowserSession(activeSessionCookie) }
                        AccessSignals.changed()
                        onClose()
                        onTool(tool)
                    } catch (error: Exception) {
                        errorState.value = error.message.orEmpty()
                    }
                }
            } else {
                onClose()
                onTool(tool)
            }
            return true
        }
        // Same-origin pages not matched above load inside the WebView.
        return false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, e: WebResourceError) {
        // Failed subresources such as images do not change the status line.
        if (request.isForMainFrame) errorState.value = "Нет связи с сервером. Вернитесь к инструментам или повторите."
    }
}
