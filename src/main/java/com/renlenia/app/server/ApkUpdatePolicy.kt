package com.renlenia.app.server

internal class ApkUpdatePolicy {
    /**
     * Starting at Long.MIN_VALUE lets the first routine check run at once.
     */
    private var nextCheckAt = Long.MIN_VALUE
    private var checking = false
    private var deferredThrough = 0

    fun begin(now: Long, online: Boolean, foreground: Boolean, manual: Boolean = false): Boolean {
        // A manual check ignores the interval, but never runs while offline, in the background or
        // with a check already in progress.
        if (!online || !foreground || checking || (!manual && now < nextCheckAt)) return false
        checking = true
        return true
    }

    // A successful check waits the normal six-hour interval; after a failure the
    // next routine check is allowed again after one minute.
    fun complete(now: Long, success: Boolean) {
        checking = false
        nextCheckAt = now + if (success) 6L * 60L * 60L * 1000L else 60L * 1000L
    }

    /**
     * With deferredThrough 5, release 5 is skipped and 6 is offered, unless the check is manual.
     */
    fun shouldOffer(code: Int, installed: Int, manual: Boolean = false) =
        code > installed && (manual || code > deferredThrough)

    // Remembers the highest deferred release code; shouldOffer() skips releases up to
    // it unless the check was started manually.
    fun defer(code: Int) {
        deferredThrough = maxOf(deferredThrough, code)
    }
}
