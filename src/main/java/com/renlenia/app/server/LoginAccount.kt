/*
 * Logs in on the IO dispatcher, stores the returned email as the user and calls both signal
 * objects.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAccount(
    client: ServerClient,
    identifier: MutableState<String>,
    password: MutableState<String>,
    user: MutableState<String>,
): String {
    val payload = withContext(Dispatchers.IO) { client.login(readIdentifier(identifier), readPassword(password)) }
    // A failed login throws first, leaving the password field intact.
    password.value = ""
    setUser(user, payload.getString("email"))
    PasswordRecoverySignals.consume()
    AccessSignals.changed()
    return ""
}
