/*
 * Resolved card text that ReferenceSearch filters, keyed by the same id as ReferenceCard.
 */
package com.renlenia.app.reference

data class ReferenceText(
    val id: String,
    val title: String,
    val body: String,
)
