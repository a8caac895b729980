/*
 * Pairs a sheet index with its thickness; data-class equality compares both values.
 */
package com.renlenia.app.workshop

data class CutSheet(val index: Int, val thickness: Double)
