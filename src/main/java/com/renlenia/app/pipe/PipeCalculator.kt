/*
 * Validates a pipe description and turns it into length, mass, surface areas and a piece count.
 * Input checks run first, and each failure throws PipeInputException naming the field and the
 * issue. The quantity is then converted to metres according to the mode, areas follow from that
 * length, and the length is split into whole pieces and a cut remainder.
 */
package com.renlenia.app.pipe

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

object PipeCalculator {
    const val VERSION = "pipe-1.0"
    /**
     * 2^53 − 1, the largest integer a double holds exactly; it is the ceiling for end counts,
     * whole-count fields and the computed piece count.
     */
    const val MAX_EXACT_COUNT = 9_007_199_254_740_991.0

    fun calculate(input: PipeInput): PipeResult {
        positive(input.outerDiameterMm, PipeField.DIAMETER)
        positive(input.wallMm, PipeField.WALL)
        positive(input.densityKgM3, PipeField.DENSITY)
        nonNegative(input.quantity, PipeField.QUANTITY)
        positive(input.pieceLengthM, PipeField.PIECE_LENGTH)
        // The wall must be under half the outer diameter so the bore stays positive; for 100 mm
        // outer, a 50 mm wall is rejected.
        if (input.wallMm >= input.outerDiameterMm / 2.0) {
            throw PipeInputException(PipeField.WALL, PipeIssue.WALL_TOO_THICK)
        }
        if (input.openEnds !in 0..MAX_EXACT_COUNT.toLong()) {
            throw PipeInputException(PipeField.ENDS, PipeIssue.COUNT_RANGE)
        }
        // Only in PIECES mode is quantity a number of pieces, so it must be whole, and each piece
        // gives at most two open ends.
        if (input.mode == PipeMode.PIECES) {
            wholeCount(input.quantity, PipeField.QUANTITY)
            if (input.openEnds > input.quantity * 2.0) {
                throw PipeInputException(PipeField.ENDS, PipeIssue.TOO_MANY_ENDS)
            }
        }
        // With zero quantity there is no pipe to have ends, in any mode.
        if (input.quantity == 0.0 && input.openEnds != 0L) {
            throw PipeInputException(PipeField.ENDS, PipeIssue.TOO_MANY_ENDS)
        }

        // The area formula π·t·(D−t) equals the annulus π/4·(D²−d²); D 0.1 m and t 0.005 m give
        // about 0.001492 m², or about 11.71 kg per metre at 7850 kg/m³.
        val outerDiameter = input.outerDiameterMm / 1_000.0
        val wall = input.wallMm / 1_000.0
        // Cross-section area of the wall, m²
        val area = Math.PI * wall * (outerDiameter - wall)
        val innerDiameter = outerDiameter - 2.0 * wall
        val massPerMeter = area * input.densityKgM3
        // Catches products that overflow, or underflow to zero, for extreme but individually valid
        // inputs.
        if (!massPerMeter.isFinite() || massPerMeter <= 0.0 || innerDiameter <= 0.0) {
            throw PipeInputException(PipeField.RESULT, PipeIssue.NUMERIC_RANGE)
        }

        // KILOGRAMS and TONNES divide by the mass per metre, so 1 tonne of the pipe above is about
        // 85.4 m.
        val lengthM = when (input.mode) {
            PipeMode.PIECES -> input.quantity * input.pieceLengthM
            PipeMode.LENGTH -> input.quantity
            PipeMode.KILOGRAMS -> input.quantity / massPerMeter
            PipeMode.TONNES -> input.quantity * 1_000.0 / massPerMeter
        }
        val totalMassKg = lengthM * massPerMeter
        val outerArea = Math.PI * outerDiameter * lengthM
        val innerArea = Math.PI * innerDiameter * lengthM
        // Each open end adds one wall cross-section, counted whether or not the outer or inner
        // surface is selected.
        val ends = input.openEnds * area
        val selectedArea = (if (input.includeOuter) outerArea else 0.0) +
            (if (input.includeInner) innerArea else 0.0) + ends
        val exactCount = lengthM / input.pieceLengthM

        // Any non-finite figure, a piece count past the exact range, or a nonzero quantity that
        // yields no length or mass is reported as a result range error.
        if (
            !listOf(lengthM, totalMassKg, outerArea, innerArea, ends, selectedArea, exactCount).all { it.isFinite() } ||
            exactCount > MAX_EXACT_COUNT || input.quantity > 0.0 && (lengthM <= 0.0 || totalMassKg <= 0.0)
        ) {
            throw PipeInputException(PipeField.RESULT, PipeIssue.NUMERIC_RANGE)
        }

        val nearest = Math.rint(exactCount)
        // Counts within a few ulps of a whole number are treated as whole pieces
        val integral = abs(exactCount - nearest) <= Math.ulp(exactCount) * 8.0
        // 0.3 m in 0.1 m pieces gives 2.9999999999999996, which snaps to 3 with no cut and no
        // missing length.
        val countBasis = if (integral) nearest else exactCount
        val full = floor(countBasis).toLong()
        val rounded = ceil(countBasis).toLong()
        // For 10 m in 3 m pieces: exactCount is 3.33, full is 3, rounded is 4, the cut is 1 m and
        // the missing length is 2 m. Coercion keeps rounding noise from going negative.
        val cut = if (integral) 0.0 else (lengthM - full * input.pieceLengthM).coerceAtLeast(0.0)
        val missing = if (integral) 0.0 else (rounded * input.pieceLengthM - lengthM).coerceAtLeast(0.0)
        val cutWeight = cut * massPerMeter
        if (!cutWeight.isFinite() || !missing.isFinite()) {
            throw PipeInputException(PipeField.RESULT, PipeIssue.NUMERIC_RANGE)
        }
        return PipeResult(
            lengthM, totalMassKg, massPerMeter, innerDiameter * 1_000.0, area, outerArea, innerArea,
            ends, selectedArea, countBasis, full, cut, cutWeight, rounded, missing
        )
    }

    /**
     * Accepts only finite, non-negative whole numbers up to MAX_EXACT_COUNT; PipeForm also uses it
     * for the ends field.
     */
    internal fun wholeCount(value: Double, field: PipeField) {
        if (!value.isFinite() || value < 0.0 || value > MAX_EXACT_COUNT || value != floor(value)) {
            throw PipeInputException(field, PipeIssue.COUNT_RANGE)
        }
    }

    private fun positive(value: Double, field: PipeField) {
        if (!value.isFinite() || value <= 0.0) {
            throw PipeInputException(field, PipeIssue.POSITIVE)
        }
    }

    private fun nonNegative(value: Double, field: PipeField) {
        if (!value.isFinite() || value < 0.0) {
            throw PipeInputException(field, PipeIssue.NON_NEGATIVE)
        }
    }
}
