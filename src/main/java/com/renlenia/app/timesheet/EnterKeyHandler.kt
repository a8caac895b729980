package com.renlenia.app.timesheet

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Consumes Enter and NumPad Enter; on key up moves to the next cell when there is no message.
internal class EnterKeyHandler(
    private val message: String,
    private val onNext: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true for both key down and key up of Enter, so neither reaches other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val enter = event.key == Key.Enter || event.key == Key.NumPadEnter
        if (!enter) return false
        // Advances only on key up, so one press moves one cell even if key down repeats.
        if (event.type == KeyEventType.KeyUp && message.isBlank()) onNext()
        return true
    }
}
