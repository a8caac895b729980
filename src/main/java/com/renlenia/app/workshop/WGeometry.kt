/*
 * Holds a list of points, x, y, width and height values, and a radius that defaults to null.
 */
package com.renlenia.app.workshop

data class WGeometry(
    val points: List<WPoint>,
    val x: Double, val y: Double, val width: Double, val height: Double,
    val radius: Double? = null
)
