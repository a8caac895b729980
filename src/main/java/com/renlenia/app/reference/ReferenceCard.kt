/*
 * Holds a card's string id and the Android string resource IDs for its text.
 */
package com.renlenia.app.reference

data class ReferenceCard(
    val id: String,
    val title: Int,
    val body: Int,
    val source: Int,
    val url: Int,
    val section: Int,
)
