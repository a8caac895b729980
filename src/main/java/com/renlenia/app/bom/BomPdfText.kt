/*
 * A drawing operation for text, with its position, font size and default color.
 */
package com.renlenia.app.bom

data class BomPdfText(
    val text: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val color: Int = 0xFF202020.toInt()
) : BomPdfOp
