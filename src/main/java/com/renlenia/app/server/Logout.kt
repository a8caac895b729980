/*
 * Logs out on the IO dispatcher, then clears the user and signals an access change; the returned
 * status is empty.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutAndClear(client: ServerClient, user: MutableState<String>): String {
    withContext(Dispatchers.IO) { logoutOnIo(client) }
    user.value = ""
    AccessSignals.changed()
    return ""
}
