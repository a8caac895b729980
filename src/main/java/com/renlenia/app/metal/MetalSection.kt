/*
 * Holds a cross-section's area, perimeters, and plate width and thickness, which default to zero.
 */
package com.renlenia.app.metal

data class MetalSection(
    val area: Double,
    val outerPerimeter: Double,
    val innerPerimeter: Double,
    val plateWidth: Double = 0.0,
    val plateThickness: Double = 0.0
)
