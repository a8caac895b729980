/*
 * Column positions for material rows; optional columns default to -1.
 */
package com.renlenia.app.bom

data class MaterialColumns(
    val name: Int,
    val quantity: Int,
    val unit: Int = -1,
    val catalogId: Int = -1,
    val length: Int = -1,
    val width: Int = -1
)
