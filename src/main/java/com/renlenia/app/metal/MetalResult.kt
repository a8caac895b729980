/*
 * Holds what MetalCalculator.calculate returns: mass, length, section area, surfaces and piece
 * counts.
 */
package com.renlenia.app.metal

data class MetalResult(
    val mass: Double,
    val length: Double,
    val perMetre: Double,
    val section: Double,
    val surface: Double,
    val endsArea: Double,
    val whole: Long,
    val remainder: Double,
    val required: Long,
    val extra: Double,
)
