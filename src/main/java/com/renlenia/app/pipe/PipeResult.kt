/*
 * Carries computed figures for one pipe calculation: length, mass, cross-section, surface areas,
 * and how the amount splits into whole pieces, remainder and purchase quantity.
 */
package com.renlenia.app.pipe

data class PipeResult(
    val lengthM: Double,
    val massKg: Double,
    val massPerMeterKg: Double,
    val innerDiameterMm: Double,
    val sectionM2: Double,
    val outerAreaM2: Double,
    val innerAreaM2: Double,
    val endsAreaM2: Double,
    val selectedAreaM2: Double,
    val equivalentPieces: Double,
    val wholePieces: Long,
    val remainderLengthM: Double,
    val remainderMassKg: Double,
    val purchasePieces: Long,
    val purchaseExtraLengthM: Double,
)
