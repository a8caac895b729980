/*
 * Compose-observable recovery state: a matching raw return sets pending and bumps revision, and
 * consume clears only pending.
 */
package com.renlenia.app.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PasswordRecoverySignals {
    var revision by mutableIntStateOf(0)
        private set
    var pending by mutableStateOf(false)
        private set

    fun returned(raw: String?) {
        if (!PasswordRecoveryReturn.matches(raw)) return
        pending = true
        // The revision rises on every match, even while pending is already true, so a repeated
        // return still changes observed state.
        revision += 1
    }

    fun consume() {
        pending = false
    }
}
