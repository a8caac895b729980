/*
 * Holds a dashboard action's key, title and hint; always defaults to false.
 */
package com.renlenia.app

internal data class DashboardAction(
    val key: String,
    val title: String,
    val hint: String,
    val always: Boolean = false,
)
