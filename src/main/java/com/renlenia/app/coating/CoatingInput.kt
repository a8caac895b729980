/*
 * Holds what CoatingCalculator.calculate consumes: the surface, layers, rate with its unit, and
 * the reserve percent.
 */
package com.renlenia.app.coating

data class CoatingInput(
    val surface: PaintSurface,
    val layers: Int,
    val rate: Double,
    val rateUnit: PaintRateUnit,
    val reservePercent: Double,
)
