/*
 * Wraps one saved pipe and the delete callback as a no-argument click handler.
 */
package com.renlenia.app.pipe

class DeletePipeAction(
    private val onDelete: (SavedPipe) -> Unit,
    private val saved: SavedPipe,
) : () -> Unit {
    override fun invoke() {
        onDelete(saved)
    }
}
