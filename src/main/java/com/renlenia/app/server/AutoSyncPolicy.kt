/*
 * Holds pure rules for automatic sending: whether a measurement may go out, and the retry delay.
 */
package com.renlenia.app.server

object AutoSyncPolicy {
    fun canSendMeasurement(
        saved: Boolean,
        saving: Boolean,
        hasDrafts: Boolean,
        hasAssets: Boolean,
        origin: String?,
        owner: String
    ): Boolean = saved && !saving && !hasDrafts && hasAssets &&
        (origin == null || origin == owner)

    /**
     * 0 failures give 2000 ms and 3 give 16000 ms. At 5, 64000 is capped to 60000, and negative
     * counts act as 0.
     */
    fun retryMillis(failures: Int): Long = minOf(60_000L, 2_000L shl failures.coerceIn(0, 5))

    fun ownerMatches(origin: String?, owner: String): Boolean =
        origin == null || origin == owner
}
