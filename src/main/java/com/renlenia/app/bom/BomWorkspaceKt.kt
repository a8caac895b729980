@file:JvmName("BomWorkspaceKt")

package com.renlenia.app.bom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberBomWorkspace(): BomWorkspace {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the workspace never holds an Activity and survives
    // recomposition.
    return remember(context) { BomWorkspace.get(context) }
}
