/*
 * A drawing operation for a filled rectangle, with its position, size and color.
 */
package com.renlenia.app.bom

data class BomPdfRect(
    val x: Float, val y: Float, val width: Float, val height: Float, val color: Int
) : BomPdfOp
