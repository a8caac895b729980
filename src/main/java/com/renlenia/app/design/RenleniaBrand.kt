/*
 * Brand colours as fully opaque ARGB constants for the design package.
 */
package com.renlenia.app.design

import androidx.compose.ui.graphics.Color

object RenleniaBrand {
    val Orange = Color(0xFFB94715)
    val Paper = Color(0xFFF7F4EF)
    val Graphite = Color(0xFF191C1E)
}
