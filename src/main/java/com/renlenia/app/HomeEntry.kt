/*
 * Defines an immutable value type pairing a string key with two integers, compared by value.
 */
package com.renlenia.app

data class HomeEntry(val key: String, val title: Int, val hint: Int)
