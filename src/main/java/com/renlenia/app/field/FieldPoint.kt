/*
 * A point on a page as fractions of its size; any coordinate outside 0..1 fails construction.
 */
package com.renlenia.app.field

data class FieldPoint(val x: Double, val y: Double) {
    init {
        require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0) {
            "Точка за пределами страницы"
        }
    }
}
