/*
 * Logs out on the IO dispatcher. If logout fails, its message goes into the error state, but the
 * access signal and onDone still run.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signOutTask(
    onDone: () -> Unit,
    client: ServerClient,
    error: MutableState<String>,
) {
    try {
        try {
            withContext(Dispatchers.IO) {
                client.logout()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setSignInError(error, e.message ?: "")
        }
    } finally {
        AccessSignals.changed()
        onDone()
    }
}
