/*
 * Holds one pipe calculation request: tube dimensions, material density, and a quantity whose
 * meaning depends on mode.
 */
package com.renlenia.app.pipe

/**
 * By default only the outer surface is selected, with zero open ends.
 */
data class PipeInput(
    val outerDiameterMm: Double,
    val wallMm: Double,
    val densityKgM3: Double,
    val mode: PipeMode,
    val quantity: Double,
    val pieceLengthM: Double,
    val includeOuter: Boolean = true,
    val includeInner: Boolean = false,
    val openEnds: Long = 0,
    val densitySource: String = "",
)
