/*
 * Suspends until a Unit arrives on the given wake channel, consuming it.
 */
package com.renlenia.app.server

import kotlinx.coroutines.channels.Channel

class BrowserWakeWaiter(private val wake: Channel<Unit>) {
    suspend operator fun invoke() = wake.receive()
}
