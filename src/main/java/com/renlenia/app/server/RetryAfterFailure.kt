/*
 * Waits the backoff that AutoSyncPolicy gives for the failure count, then requests another sync.
 */
package com.renlenia.app.server

import kotlinx.coroutines.delay

private suspend fun retryAfterFailure(failures: Int, state: AutomaticSyncState) {
    delay(AutoSyncPolicy.retryMillis(failures))
    state.request()
}
