/*
 * Same steps as logoutAndClear, then also removes all WebView cookies after the user is cleared
 * and the signal is sent.
 */
package com.renlenia.app.server

import android.webkit.CookieManager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutWithCookies(client: ServerClient, user: MutableState<String>): String {
    withContext(Dispatchers.IO) { logoutOnIo(client) }
    user.value = ""
    AccessSignals.changed()
    // With a null callback, completion of the cookie removal is not awaited.
    CookieManager.getInstance().removeAllCookies(null)
    return ""
}
