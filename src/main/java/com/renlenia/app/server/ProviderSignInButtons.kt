/*
 * Runs browser sign-in with external providers. It starts an attempt on the server, stores it,
 * opens the returned URL, and polls until the server reports done. Then it reads the signed-in
 * account. A single job drives this flow: each start cancels the previous one, and while a job
 * exists the buttons give way to a waiting text and Cancel. A conflated channel lets the return
 * link wake the poll early. The stored attempt lets a recreated screen resume polling.
 */
package com.renlenia.app.server

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Yandex/VK sign-in in the browser: start, wait for the return link, poll until the session is handed over. */
@Composable
fun ProviderSignInButtons(
    client: ServerClient,
    onSuccess: (String) -> Unit,
    link: Boolean = false,
    onOpenPage: (String) -> Unit = {},
    autoProvider: String? = null,
    onAutoConsumed: () -> Unit = {},
    onBusyChange: (Boolean) -> Unit = {},
    error: String? = null,
    onErrorDismissed: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { BrowserLoginStore(context) }
    val wake = remember { Channel<Unit>(Channel.CONFLATED) }
    var options by remember { mutableStateOf<JSONObject?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var message by remember { mutableStateOf("") }

    /** Starts a new attempt, or with [stored] polls the attempt kept from before the screen was recreated. */
    fun start(provider: String, stored: PendingBrowserLogin? = null) {
        job?.cancel()
        job = scope.launch {
            onBusyChange(true)
            message = ""
            try {
                val attempt = stored ?: run {
                    val started = withContext(Dispatchers.IO) { BrowserLoginStarter(client, provider, link)() }
                    val fresh = PendingBrowserLogin(started.getString("id"), provider, started.getString("poll_token"), started.getLong("expiresAt"))
                    // The attempt is stored before the browser opens, so it survives the screen
                    // being recreated while the browser is in front.
                    store.write(fresh)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(started.getString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    fresh
                }
                val poll = BrowserLoginPoller(client, attempt)
                while (true) {
                    // A missing status reads as an empty string, which then fails the pending
                    // check.
                    val status = withContext(Dispatchers.IO) { poll() }.optString("status")
                    if (status == "done") break
                    check(status == "pending") { "Вход не выполнен" }
                    // Polling ends once the stored attempt is gone, for example after Cancel
                    // cleared it.
                    checkNotNull(store.read()) { "Время входа истекло. Повторите." }
                    // Each round waits up to 3 seconds, or less if the return link sends a wake.
                    // withTimeoutOrNull returns null on timeout instead of throwing, so the loop
                    // simply polls again.
                    withTimeoutOrNull(3_000) { BrowserWakeWaiter(wake)() }
                }
                store.clear()
                val me = withContext(Dispatchers.IO) { client.me() }
                AccessSignals.changed()
                onSuccess(me.getString("email"))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                message = failure.message ?: "Не удалось войти"
            } finally {
                // Only a job that was not cancelled resets busy and the job slot. Whoever
                // cancelled it owns that state, so a newer job's slot is not cleared.
                if (isActive) {
                    onBusyChange(false)
                    job = null
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // A failed fetch leaves options null, and then no provider buttons are shown.
        options = try { withContext(Dispatchers.IO) { AuthOptionsFetcher(client)() } } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
    }
    LaunchedEffect(BrowserLoginSignals.revision) {
        // With no poll running (the screen was recreated while the browser was in front), the
        // return link resumes the stored attempt.
        val stored = store.read()
        // When a poll is already running, the return link only wakes it. trySend on a conflated
        // channel never suspends and merges repeated wakes into one.
        if (stored != null && BrowserLoginSignals.attemptId == stored.id) if (job == null) start(stored.provider, stored) else wake.trySend(Unit)
    }
    LaunchedEffect(autoProvider) {
        autoProvider?.let { onAutoConsumed(); start(it) }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val providers = options?.optJSONArray("providers")
        // Only the two provider ids named here get a button; any other provider the server lists
        // is ignored.
        if (job == null) (0 until (providers?.length() ?: 0)).map { providers!!.getString(it) }.filter { it == "yandex" || it == "vk" }.forEach { provider ->
            OutlinedButton({ start(provider) }, Modifier.fillMaxWidth()) { Text(if (provider == "yandex") "Войти через Яндекс" else "Войти через VK") }
        } else {
            Text("Завершите вход в браузере и вернитесь в приложение.", style = MaterialTheme.typography.bodyMedium)
            // Cancel also clears the stored attempt, so a later return link finds nothing to
            // resume.
            TextButton({ job?.cancel(); job = null; store.clear(); onBusyChange(false) }, content = providerSignInCancelLabel)
        }
        if (!link && job == null) TextButton({ onOpenPage("/accounts/signup/") }, content = providerSignInCreateByEmailLabel)
        (error ?: message.takeIf { it.isNotBlank() })?.let { text ->
            Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Only the caller's error can be dismissed here. The local message stays until the
            // next attempt clears it.
            if (error != null) TextButton(onErrorDismissed, content = closeLabel)
        }
    }
}
