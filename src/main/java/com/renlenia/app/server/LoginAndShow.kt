/*
 * Logs in on the IO dispatcher, then clears the typed password, stores the returned email as the
 * user and signals that access changed.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAndShow(client: ServerClient, identifier: MutableState<String>, password: MutableState<String>, user: MutableState<String>): String {
    val me = withContext(Dispatchers.IO) { fetchMe(client, identifier, password) }
    password.value = ""
    user.value = me.getString("email")
    AccessSignals.changed()
    return "Вход подтверждён"
}
