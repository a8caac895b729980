/*
 * One input row, identified by its line number, with fields still kept as text and an optional
 * issue.
 */
package com.renlenia.app.bom

data class MaterialSourceRow(
    val line: Int,
    val name: String,
    val quantity: String,
    val unit: String,
    val catalogId: String = "",
    val length: String = "",
    val width: String = "",
    val issue: String? = null,
)
