/*
 * Selects the unit in which a pipe quantity is given.
 */
package com.renlenia.app.pipe

enum class PipeMode {
    LENGTH, KILOGRAMS, TONNES, PIECES
}
