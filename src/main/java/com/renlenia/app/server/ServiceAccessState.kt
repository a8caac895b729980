/*
 * Holds the access lease as Compose state and decides from it whether the app may be used. refresh
 * loads a new lease off the main thread and then copies its feature flags into ClientFeatures.
 * rememberServiceAccess calls refresh on each AccessSignals revision and each resume. Each call
 * cancels the previous one, so only one refresh runs at a time.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlenia.app.BuildConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The access gate: open only while the lease the server granted holds. */
class ServiceAccessState(val store: ServiceAccessStore, private val context: Context, private val scope: CoroutineScope) {
    var lease by mutableStateOf(store.lease())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    private var job: Job? = null

    /**
     * The stored lease's flags apply from construction, before any refresh returns.
     */
    init {
        copyFeatures()
    }

    /**
     * Every condition must hold: signed in, allowed, an owner id, the current time in [starts,
     * expires), and an app version code at least the minimum. For example, a lease with expires
     * 1000 is refused at exactly 1000.
     */
    val allowed: Boolean
        get() {
            val current = lease ?: return false
            val now = System.currentTimeMillis()
            return current.authenticated && current.allowed && current.ownerId != null &&
                current.starts <= now && now < current.expires &&
                BuildConfig.VERSION_CODE >= current.minimumVersion
        }

    fun refresh() {
        job?.cancel()
        busy = true
        error = ""
        job = scope.launch {
            try {
                // The assignment happens only on success, so a thrown failure keeps the previous
                // lease and sets error instead.
                lease = withContext(Dispatchers.IO) { refreshServiceAccess(this@ServiceAccessState, context) }
                copyFeatures()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = failure.message ?: "Не удалось проверить доступ"
            } finally {
                // A cancelled refresh leaves busy as it is, since the refresh that cancelled it
                // has already set it again.
                if (isActive) busy = false
            }
        }
    }

    fun retry() = refresh()

    private fun copyFeatures() {
        ClientFeatures.disabled = lease?.disabledFeatures ?: emptySet()
        ClientFeatures.company = lease?.companyName ?: ""
        ClientFeatures.readOnly = lease?.readOnly ?: false
    }
}

@Composable
fun rememberServiceAccess(): ServiceAccessState {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val state = remember { ServiceAccessState(ServiceAccessStore(context), context, scope) }
    LaunchedEffect(AccessSignals.revision) { state.refresh() }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) state.refresh() }
        owner.lifecycle.addObserver(observer)
        ServiceAccessDisposable(owner, observer)
    }
    return state
}
