/*
 * Groups one row's measures as nullable Band values, with notes, a massQuality string and a source
 * string.
 */
package com.renlenia.app.bom

data class RowResult(
    val kg: Band?,
    val metres: Band?,
    val pieces: Band?,
    val faceArea: Band?,
    val paintArea: Band?,
    val materialVolume: Band?,
    val capacity: Band?,
    val notes: List<String>,
    val massQuality: String,
    val source: String,
)
