/*
 * Stores the id from the latest valid return link and bumps a Compose-observed revision, so
 * observers react even when the same id arrives twice.
 */
package com.renlenia.app.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object BrowserLoginSignals {
    var attemptId: String? = null
        private set
    var revision by mutableIntStateOf(0)
        private set

    fun returned(url: String?) {
        val id = BrowserLoginReturn.attemptId(url) ?: return
        attemptId = id
        revision += 1
    }
}
