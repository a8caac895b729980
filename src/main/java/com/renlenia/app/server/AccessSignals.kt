package com.renlenia.app.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Observable counter that is bumped whenever access state changes. */
object AccessSignals {
    /**
     * Compose snapshot state, so composables reading this recompose when it changes.
     */
    var revision by mutableIntStateOf(0)

    fun changed() {
        revision += 1
    }
}
