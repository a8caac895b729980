/*
 * Asks for a sync whenever a network becomes available. When one is lost, it rechecks connectivity
 * on the given scope and shows the offline message only if that check fails.
 */
package com.renlenia.app.server

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkSyncCallback(
    private val state: AutomaticSyncState,
    private val scope: CoroutineScope,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        state.request()
    }

    override fun onLost(network: Network) {
        scope.launch {
            // Another network may still be up after one is lost, so the check decides rather than
            // the loss itself.
            if (!connected(manager)) state.message = "Сохранено на устройстве · нет сети"
        }
    }
}
