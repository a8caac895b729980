/*
 * Result of a Compose DisposableEffect that on dispose removes the lifecycle observer and, if the
 * network callback was registered, unregisters it.
 */
package com.renlenia.app.server

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NetworkCallbackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val network: ConnectivityManager,
    private val callback: NetworkSyncCallback,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // registered skips unregistering a callback that never went in, and runCatching keeps a
        // failing unregister from escaping dispose.
        if (registered) runCatching { network.unregisterNetworkCallback(callback) }
    }
}
