/*
 * Holds client flags as Compose state. enabled() maps some keys onto a parent key, so
 * "bom_library" is disabled whenever "bom" is in disabled.
 */
package com.renlenia.app.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ClientFeatures {
    var disabled by mutableStateOf(setOf<String>())
    var company by mutableStateOf("")
    var readOnly by mutableStateOf(false)

    fun enabled(key: String): Boolean = when (key) {
        "cards" -> "measure"
        "bom_library", "material_import" -> "bom"
        "pipe_manual" -> "pipe"
        else -> key
    } !in disabled
}
