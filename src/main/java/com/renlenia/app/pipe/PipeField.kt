/*
 * Identifies which input, or the computed result, an input error refers to.
 */
package com.renlenia.app.pipe

enum class PipeField {
    DIAMETER,
    WALL,
    DENSITY,
    QUANTITY,
    PIECE_LENGTH,
    ENDS,
    RESULT,
}
