/*
 * Carries one sync conflict's kind, id, title and optional copy id.
 */
package com.renlenia.app.server

data class SyncConflict(
    val kind: String,
    val id: String,
    val title: String,
    val copyId: String? = null
)
