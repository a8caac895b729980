/*
 * Pairs a key and label with an Int icon; equality compares all three.
 */
package com.renlenia.app

internal data class Destination(
    val key: String,
    val label: String,
    val icon: Int,
)
