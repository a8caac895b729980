/*
 * Logs out on the server, clears the BrowserLoginStore and the user, then calls
 * AccessSignals.changed.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutAccount(context: Context, client: ServerClient, user: MutableState<String>): String {
    withContext(Dispatchers.IO) { client.logout() }
    // Skipped if the server logout throws.
    BrowserLoginStore(context).clear()
    setUser(user, "")
    AccessSignals.changed()
    return ""
}
