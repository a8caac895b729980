/*
 * Signs the user in on the IO dispatcher while the busy flag is set. On success it clears the
 * stored password, signals an access change and calls onDone. On failure it writes the exception
 * message, or an empty string if there is none, into the error state.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accessSignInTask(
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    client: ServerClient,
    identifier: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
) {
    setSignInBusy(busy, true)
    try {
        try {
            withContext(Dispatchers.IO) {
                client.login(signInIdentifierValue(identifier), signInPasswordValue(password))
            }
            setSignInPassword(password, "")
            AccessSignals.changed()
            onDone()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setSignInError(error, e.message ?: "")
        }
    } finally {
        setSignInBusy(busy, false)
    }
}
