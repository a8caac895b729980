/*
 * Holds the observable brand profile; name turns "pluszveno" into its display name and any other
 * value into the default.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ManagedBrand {
    val profile: MutableState<String> = mutableStateOf("renlenia")

    val name: String
        get() = if (profile.value == "pluszveno") "ПлюсЗвено" else "Меролад"
}
