/*
 * Composable entry point that renders NativeWorkshopScreen with no arguments.
 */
package com.renlenia.app.workshop

import androidx.compose.runtime.Composable

@Composable
fun WorkshopScreen() {
    NativeWorkshopScreen()
}
