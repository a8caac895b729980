/*
 * Wraps one saved pipe and the open callback as a no-argument click handler.
 */
package com.renlenia.app.pipe

class OpenPipeAction(
    private val onOpen: (SavedPipe) -> Unit,
    private val saved: SavedPipe,
) : () -> Unit {
    override fun invoke() {
        onOpen(saved)
    }
}
