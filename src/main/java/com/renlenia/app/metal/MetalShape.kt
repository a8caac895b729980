/*
 * Models the four selectable profiles as a sealed interface, so a when over a MetalShape can cover
 * tube, box, plate and round bar exhaustively.
 */
package com.renlenia.app.metal

sealed interface MetalShape {
    data class Tube(
        val diameterMm: Double,
        val wallMm: Double
    ) : MetalShape

    data class Box(
        val widthMm: Double,
        val heightMm: Double,
        val wallMm: Double,
        val outerRadiusMm: Double,
        val innerRadiusMm: Double
    ) : MetalShape

    data class Plate(
        val widthMm: Double,
        val thicknessMm: Double
    ) : MetalShape

    data class Round(
        val diameterMm: Double
    ) : MetalShape
}
