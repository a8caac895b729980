/*
 * Wraps one saved pipe and the share callback as a no-argument click handler.
 */
package com.renlenia.app.pipe

class SharePipeAction(
    private val onShare: (SavedPipe) -> Unit,
    private val saved: SavedPipe,
) : () -> Unit {
    override fun invoke() {
        onShare(saved)
    }
}
