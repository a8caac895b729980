package com.renlenia.app.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class InputValidation {
    var issue by mutableStateOf<InputError?>(null)
        private set
    var attempt by mutableIntStateOf(0)
        private set

    /**
     * Errors that are not InputError clear the issue, but the attempt still counts up so repeated
     * reports retrigger effects.
     */
    fun report(error: Throwable) {
        issue = error as? InputError
        attempt++
    }

    fun clear() {
        issue = null
    }

    /**
     * Returns a message only for the field the current issue names, otherwise null.
     */
    fun message(field: String): String? = issue?.takeIf { it.field == field }?.message
}

/** Input error tied to the field it names, so the field can show the message and take focus. */
class InputError(val field: String, message: String) : IllegalArgumentException(message)
