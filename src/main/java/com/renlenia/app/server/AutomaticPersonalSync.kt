/*
 * Automatically syncs the owner's local measurement, bill-of-materials and timesheet data with the
 * server, shows the sync status, and offers a dialog for choosing between versions when they
 * conflict. Sync requests go to `state.request()` from several sources: lifecycle start, network
 * availability, a 20-second foreground timer, backoff retries and workspace changes through
 * `claimAfterSave`. One loop over `state.requests` handles them all and runs `syncNow` only when
 * every workspace is ready and has nothing left to save. `syncNow` sends measurements first, then
 * the other documents. Automatic runs and dialog choices both hold `state.lock`, so no two syncs
 * overlap.
 */
package com.renlenia.app.server

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.timesheet.TimesheetWorkspace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

@Composable
fun AutomaticSyncStatus(state: AutomaticSyncState) {
    // Status line at the right edge, with a small spinner while a sync runs; while conflicts are
    // pending, their count replaces the normal message (two pending conflicts show "· 2").
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (state.busy) CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
        val text = if (state.pending.isNotEmpty()) "Конфликт версий · ${state.pending.size}" else state.message
        Text(text, modifier = Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // The button always opens the first pending conflict and clears the error left by an
        // earlier attempt; it is disabled while a sync is running.
        if (state.pending.isNotEmpty()) {
            TextButton(
                onClick = {
                    state.error = ""
                    state.dialog = state.pending.first()
                },
                enabled = !state.busy
            ) { Text("Выбрать") }
        }
    }
}

// Treated as online when the capabilities cannot be read
internal fun connected(manager: ConnectivityManager) = runCatching {
    // With no active network the capabilities are null, so the comparison with `true` yields
    // offline rather than throwing.
    manager.getNetworkCapabilities(manager.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}.getOrDefault(true)

@Composable
fun AutomaticPersonalSync(
    context: Context,
    client: ServerClient,
    field: FieldWorkspace,
    bom: BomWorkspace,
    times: TimesheetWorkspace,
    state: AutomaticSyncState,
    route: String,
    onOpen: (String, String) -> Unit
) {
    // The scope belongs to this composition and is used by the network callback and the dialog
    // buttons, so their coroutines are cancelled when the composable leaves.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Long-lived effects read the route through this holder, so they see the latest route without
    // restarting.
    val currentRoute = rememberUpdatedState(route)
    // Starts from the current lifecycle state; the observer below keeps it up to date.
    val foreground = remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    val connectivityManager = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    fun connected() = connected(connectivityManager)
    // `excludeIds` holds the conflicts being resolved. Their ids are removed from the blocked set
    // and passed as `resolving`. `onConflict` lets a dialog action see the conflicts reported
    // during its own run.
    suspend fun syncNow(excludeIds: Set<String> = emptySet(), onConflict: (SyncConflict) -> Unit = {}) {
        val syncOwner = state.owner
        // Example: pending {a, b} with exclude {a} gives {b}. Document b is neither sent nor
        // synced, but a is processed so its conflict can be settled.
        val pendingIds = state.pending.map { it.id }.toSet() - excludeIds
        val ledger = MeasurementLedger(context, syncOwner)
        // A measurement is sent only if it is not blocked by a conflict, the "measure" feature is
        // enabled, the client is not read-only, and the policy accepts its saved, saving, draft,
        // asset and ledger-origin state for this owner.
        val measurementIds = field.documents.filter { document ->
            document.id !in pendingIds &&
                ClientFeatures.enabled("measure") &&
                !ClientFeatures.readOnly &&
                AutoSyncPolicy.canSendMeasurement(
                    field.saved(document.id),
                    field.saving(document.id),
                    document.drafts.isNotEmpty(),
                    document.assets.isNotEmpty(),
                    ledger.origin(document.id),
                    syncOwner
                )
        }.map { it.id }.toSet()
        // A conflict without a copy id goes into the shared pending list; any conflict is also
        // forwarded to the caller's callback.
        val report: (SyncConflict) -> Unit = { issue ->
            if (issue.copyId == null) state.conflict(issue)
            onConflict(issue)
        }
        // Downloads are allowed for an id being resolved, or when the user is not on the "cards"
        // route, or when the id is not the active field document. The document open on the cards
        // screen is therefore only replaced during a resolution.
        PersonalMeasurementSync.run(
            context,
            client,
            field,
            bom,
            syncOwner,
            measurementIds,
            deferConflicts = true,
            resolving = excludeIds,
            allowDownload = { id -> id in excludeIds || currentRoute.value != "cards" || field.activeId != id },
            onConflict = report
        ) { }
        // Documents with an unresolved conflict are passed as `blocked`. A download is refused
        // when the current route equals the document's kind, unless that id is being resolved.
        PersonalDocumentSync.run(
            context,
            client,
            bom,
            times,
            syncOwner,
            sendBom = true,
            sendTime = true,
            deferConflicts = true,
            resolving = excludeIds,
            blocked = pendingIds,
            allowDownload = { kind, id -> id in excludeIds || currentRoute.value != kind },
            onConflict = report
        ) { }
    }
    // Keyed on `owner` and `state`, so the observer and the network callback are registered again
    // if either changes and removed on dispose.
    DisposableEffect(owner, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                foreground.value = true
                // Each return to the foreground asks for a sync straight away.
                state.request()
            }
            if (event == Lifecycle.Event.ON_STOP) foreground.value = false
        }
        owner.lifecycle.addObserver(observer)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // `onAvailable` arrives on a system callback thread; the work moves into the
                // composition scope and checks internet capability again before requesting.
                scope.launch { if (connected()) state.request() }
            }
        }
        // A failed registration is swallowed; the flag makes sure only a callback that was
        // registered gets unregistered.
        val registered = runCatching {
            // API 24 and later follow the default network; older versions watch any network that
            // has internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(callback)
            } else {
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    callback
                )
            }
        }.isSuccess
        // Asks for one sync when the effect starts.
        state.request()
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Errors from unregistering are ignored so that disposal always completes.
            if (registered) runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }
    LaunchedEffect(state, field, bom, times) {
        // Any change to readiness, pending writes, document lists, feature flags or the route
        // emits a new array; collectLatest then claims the local documents for the owner and
        // requests a sync once the changes settle.
        snapshotFlow {
            // `toList` makes the emitted value compare by content rather than array identity, so
            // only real changes reach `collectLatest`.
            arrayOf(
                field.ready,
                field.pending,
                field.documents,
                bom.ready,
                bom.writes,
                bom.rows,
                bom.packages,
                bom.savedDocuments,
                times.ready,
                times.pending,
                times.dirty,
                times.sheets,
                ClientFeatures.disabled,
                ClientFeatures.readOnly,
                currentRoute.value
            ).toList()
        }.collectLatest {
            // Claiming waits until all three workspaces have loaded; `collectLatest` cancels an
            // unfinished claim when a newer change arrives.
            if (field.ready && bom.ready && times.ready) claimAfterSave(field, context, state, times, bom)
        }
    }
    // A foreground heartbeat that asks for a sync every 20 seconds; it ends when the effect is
    // cancelled.
    LaunchedEffect(state) {
        while (isActive) {
            delay(20_000)
            if (foreground.value) state.request()
        }
    }
    // This is the only consumer of requests, so automatic syncs run one after another. The failure
    // count and the retry job live only in this loop.
    LaunchedEffect(state, client) {
        var failureCount = 0
        var delayedRetry: Job? = null
        for (ignored in state.requests) {
            // Requests made while in the background, still loading or with unsaved writes are
            // dropped, not queued; a later trigger asks again.
            if (!foreground.value || !field.ready || !bom.ready || !times.ready || field.pending > 0 || bom.writes > 0 || times.pending > 0 || times.dirty) continue
            // Being offline only changes the message and does not count as a failure, so no retry
            // is scheduled.
            if (!connected()) {
                state.message = "Сохранено на устройстве · нет сети"
                continue
            }
            try {
                // The dialog actions hold this same lock, so an automatic run never interleaves
                // with a manual resolution.
                state.lock.withLock {
                    state.busy = true
                    state.message = "Сохраняем…"
                    syncNow()
                }
                // Success resets the backoff and cancels any scheduled retry.
                failureCount = 0
                delayedRetry?.cancel()
                // Checked in order: unfinished markup (drafts on a document with assets), then
                // read-only, then any disabled sync feature.
                state.message = when {
                    field.documents.any { it.assets.isNotEmpty() && it.drafts.isNotEmpty() } -> "Сохранено на устройстве · завершите разметку"
                    ClientFeatures.readOnly -> "Просмотр · данные сохранены"
                    ClientFeatures.disabled.any { it in setOf("measure", "bom", "timesheet") } -> "Отправка части данных выключена"
                    else -> "Сохранено в аккаунте"
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that tearing down the effect is not reported as a
                // sync failure.
                throw exception
            } catch (exception: Exception) {
                // HTTP 403 shows an access message and schedules no retry.
                val accessDenied = exception is ServerHttpError && exception.status == 403
                state.message = when {
                    accessDenied -> "Отправка недоступна · данные на устройстве"
                    connected() -> "Сохранено на устройстве · ждём связь"
                    else -> "Сохранено на устройстве · нет сети"
                }
                // Linear backoff: the first failure retries after 20 s, the second after 40 s, the
                // third after 60 s. Each new failure replaces the retry that was still waiting.
                if (!accessDenied) {
                    failureCount += 1
                    delayedRetry?.cancel()
                    delayedRetry = launch {
                        delay(failureCount * 20_000L)
                        state.request()
                    }
                }
            } finally {
                // Clears the busy flag after success or failure.
                state.busy = false
            }
        }
    }
    // The dialog stays open while `state.dialog` is set; tapping outside does nothing during a
    // sync.
    state.dialog?.let { conflict ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) state.dialog = null },
            confirmButton = {
                Column {
                    // Keeps the local version: syncs with this conflict unblocked, then opens the
                    // copy id reported for it, or the original id if none was reported.
                    TextButton(
                        onClick = {
                            scope.launch {
                                state.busy = true
                                state.error = ""
                                try {
                                    var changed = false
                                    var openId: String? = null
                                    state.lock.withLock {
                                        // `error` throws `IllegalStateException`; the catch below
                                        // shows its message in the dialog, and nothing is synced.
                                        if (field.pending != 0 || bom.writes != 0 || times.pending != 0 || times.dirty) error("Дождитесь сохранения документа")
                                        syncNow(setOf(conflict.id)) { issue ->
                                            if (issue.id == conflict.id) if (issue.copyId == null) changed = true else openId = issue.copyId
                                        }
                                    }
                                    // A new copy-less conflict for the same id during this run
                                    // means the server changed again; the conflict stays pending
                                    // and the user has to choose again.
                                    if (changed) error("Документ снова изменён на другом устройстве. Повторите выбор; обе версии сохранены.")
                                    state.resolved(conflict)
                                    onOpen(conflict.kind, openId ?: conflict.id)
                                    state.request()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    // A fallback message covers exceptions that have no message.
                                    state.error = exception.message ?: "Не удалось завершить выбор. Обе версии сохранены."
                                } finally {
                                    state.busy = false
                                }
                            }
                        },
                        enabled = !state.busy
                    ) { Text("Открыть мою запись") }
                    // Uses the server version: runs the same sync but always opens the original
                    // id, whether or not a copy was reported.
                    TextButton(
                        onClick = {
                            scope.launch {
                                state.busy = true
                                state.error = ""
                                try {
                                    var changed = false
                                    var openId: String? = null
                                    state.lock.withLock {
                                        if (field.pending != 0 || bom.writes != 0 || times.pending != 0 || times.dirty) error("Дождитесь сохранения документа")
                                        syncNow(setOf(conflict.id)) { issue ->
                                            if (issue.id == conflict.id) if (issue.copyId == null) changed = true else openId = issue.copyId
                                        }
                                    }
                                    if (changed) error("Документ снова изменён на другом устройстве. Повторите выбор; обе версии сохранены.")
                                    state.resolved(conflict)
                                    // The conflict is marked resolved before navigating, and a
                                    // further sync is requested afterwards.
                                    onOpen(conflict.kind, conflict.id)
                                    state.request()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    state.error = exception.message ?: "Не удалось завершить выбор. Обе версии сохранены."
                                } finally {
                                    state.busy = false
                                }
                            }
                        },
                        enabled = !state.busy
                    ) { Text("Загрузить серверную") }
                    // Keeps both versions: runs the same sync and resolution steps as the other
                    // buttons but opens no screen.
                    TextButton(
                        onClick = {
                            scope.launch {
                                state.busy = true
                                state.error = ""
                                try {
                                    var copyId: String? = null
                                    var changed = false
                                    state.lock.withLock {
                                        if (field.pending != 0 || bom.writes != 0 || times.pending != 0 || times.dirty) error("Дождитесь сохранения документа")
                                        syncNow(setOf(conflict.id)) { issue ->
                                            if (issue.id == conflict.id) if (issue.copyId == null) changed = true else copyId = issue.copyId
                                        }
                                    }
                                    if (changed) error("Документ снова изменён на другом устройстве. Повторите выбор; обе версии сохранены.")
                                    state.resolved(conflict)
                                    state.request()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    state.error = exception.message ?: "Не удалось завершить выбор. Обе версии сохранены."
                                } finally {
                                    state.busy = false
                                }
                            }
                        },
                        enabled = !state.busy
                    ) { Text("Сохранить обе") }
                }
            },
            dismissButton = { TextButton(onClick = { state.dialog = null }, enabled = !state.busy) { Text("Позже") } },
            title = { Text("Документ изменён на другом устройстве") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(conflict.title)
                    Text("Выберите, с какой версией продолжить. Обе версии будут сохранены отдельно, без перезаписи.")
                    // Errors from a failed choice stay visible inside the dialog until the next
                    // attempt clears them.
                    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
}
