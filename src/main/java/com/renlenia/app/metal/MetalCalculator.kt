/*
 * Turns a profile shape into cross-section figures and then into mass, length, surface and piece
 * counts for an order. section computes the area and the outer and inner perimeters for each
 * shape, rejecting walls or corner radii that leave no material. calculate calls section first,
 * checks the input against that section, and converts the amount to a length through the mass per
 * metre. It then derives surface and whole-piece counts from that length. Nothing is stored
 * between calls, so they may come in any order.
 */
package com.renlenia.app.metal

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sqrt
import kotlin.math.ulp

object MetalCalculator {
    const val VERSION = "metal-1.0"

    /**
     * Passes the value through Numbers.positive under field key k, then divides by 1000, turning
     * the millimetre fields into metres.
     */
    private fun mm(v: Double, k: String): Double = Numbers.positive(v, k) / 1000.0

    fun section(s: MetalShape): MetalSection = when (s) {
        is MetalShape.Tube -> {
            val d = mm(s.diameterMm, "diameter")
            val w = mm(s.wallMm, "wall")
            // A wall of half the diameter or more leaves no bore. The area PI*w*(d-w) is the outer
            // disc minus the bore; for example, d=0.05 and w=0.002 give about 0.000302.
            if (w >= d / 2) throw CalcError("wall", Issue.WALL)
            MetalSection(
                PI * w * (d - w),
                PI * d,
                PI * (d - 2 * w),
            )
        }
        is MetalShape.Round -> {
            val d = mm(s.diameterMm, "diameter")
            MetalSection(PI * d * d / 4, PI * d, 0.0)
        }
        is MetalShape.Plate -> {
            val w = mm(s.widthMm, "width")
            val t = mm(s.thicknessMm, "wall")
            // Plate also keeps its width and thickness, which calculate uses for side and edge
            // surface in place of the perimeters.
            MetalSection(w * t, 2.0 * (w + t), 0.0, w, t)
        }
        is MetalShape.Box -> {
            val w = mm(s.widthMm, "width")
            val h = mm(s.heightMm, "height")
            val t = mm(s.wallMm, "wall")
            // Two walls must fit inside the smaller outer side, or the hollow vanishes.
            if (2 * t >= minOf(w, h)) throw CalcError("wall", Issue.WALL)
            val ro = Numbers.nonNegative(s.outerRadiusMm, "outerRadius") / 1000.0
            val ri = Numbers.nonNegative(s.innerRadiusMm, "innerRadius") / 1000.0
            val iw = w - 2 * t
            val ih = h - 2 * t
            // The outer radius must fit the outer box and the inner radius the inner opening, and
            // the inner radius may not exceed the outer one.
            if (ro > minOf(w, h) / 2 || ri > minOf(iw, ih) / 2 || ri > ro)
                throw CalcError("outerRadius", Issue.METAL_RADIUS)
            val dr = ro - ri
            // Along a corner diagonal the wall is sqrt(2)*t - (sqrt(2)-1)*dr, which stays positive
            // only while t exceeds (1 - 1/sqrt(2))*dr; for example, t=0.002 allows dr up to about
            // 0.0068.
            if (((1 - 1 / sqrt(2.0)) * dr) >= t)
                throw CalcError("innerRadius", Issue.METAL_RADIUS)
            // Square ring minus the (4 - PI) * r^2 lost at the rounded corners.
            MetalSection(
                2 * t * (w + h - 2 * t) - dr * (4 - PI) * (ro + ri),
                2 * (w + h) - ro * (8 - 2 * PI),
                2 * (iw + ih) - ri * (8 - 2 * PI),
            )
        }
    }.also {
        // Area and outer perimeter are checked with the flag set, and the inner perimeter without
        // it, since Round and Plate give 0 there.
        Numbers.result(it.area, true)
        Numbers.result(it.outerPerimeter, true)
        Numbers.result(it.innerPerimeter)
    }

    fun calculate(i: MetalInput): MetalResult {
        // The section is built first, so shape errors come before any other field is checked.
        val s = section(i.shape)
        Numbers.positive(i.density, "density")
        Numbers.positive(i.pieceLength, "pieceLength")
        Numbers.nonNegative(i.amount, "amount")
        // End faces need a non-negative count and something to cut them from.
        if (i.ends < 0 || (i.amount == 0.0 && i.ends > 0)) {
            throw CalcError("ends", Issue.METAL_ENDS)
        }
        // In PIECES mode the amount must be a whole number no larger than 1e9, and each piece
        // offers at most two ends.
        if (i.mode == MetalMode.PIECES && (i.amount != floor(i.amount) || i.amount > 1e9))
            throw CalcError("amount", Issue.INTEGER)
        if (i.mode == MetalMode.PIECES && i.ends > i.amount * 2)
            throw CalcError("ends", Issue.METAL_ENDS)
        // A plate needs 0 to 2 faced sides and at least one of sides, edges or ends to cover;
        // other shapes need outer, inner or ends.
        if (i.shape is MetalShape.Plate) {
            if (i.plateSides !in 0..2 ||
                (i.plateSides == 0 && !i.plateEdges && i.ends == 0))
                throw CalcError("sides", Issue.SURFACE)
        } else if (!i.outer && !i.inner && i.ends == 0) {
            throw CalcError("surface", Issue.SURFACE)
        }
        // Inner surface is refused where the section has no inner perimeter, as for Round.
        if (i.inner && s.innerPerimeter == 0.0 && i.shape !is MetalShape.Plate)
            throw CalcError("inner", Issue.SURFACE)
        val rawPerMetre = s.area * i.density
        val perMetre = Numbers.result(rawPerMetre, true)
        val amount = i.amount
        // Every mode yields a length. KG divides by the mass per metre and TONNES scales by 1000
        // first; for example, 100 at 2.3864 per metre gives about 41.9.
        val length = when (i.mode) {
            MetalMode.LENGTH -> amount
            MetalMode.KG -> amount / perMetre
            MetalMode.TONNES -> amount * 1000.0 / perMetre
            MetalMode.PIECES -> amount * i.pieceLength
        }
        Numbers.result(length, amount > 0)
        val mass = Numbers.result(length * perMetre, amount > 0)
        val endsArea = Numbers.result(i.ends * s.area, i.ends > 0)
        val sideLength = if (i.shape is MetalShape.Plate) {
            i.plateSides * s.plateWidth +
                if (i.plateEdges) 2 * s.plateThickness else 0.0
        } else {
            (if (i.outer) s.outerPerimeter else 0.0) +
                (if (i.inner) s.innerPerimeter else 0.0)
        }
        val surface = Numbers.result(sideLength * length + endsArea, length > 0 && (sideLength > 0 || i.ends > 0))
        val ratio = length / i.pieceLength
        // The negated test also rejects NaN and infinite ratios.
        if (!(abs(ratio) <= Double.MAX_VALUE) || ratio > 1e9)
            throw CalcError("amount", Issue.RANGE)
        val nearest = round(ratio)
        // Ratios within a few ulps of an integer count as whole pieces.
        val exact = abs(ratio - nearest) <= 8.0 * ratio.ulp
        // For example, 0.3 / 0.1 gives 2.9999999999999996, which counts as exactly 3 pieces with
        // no remainder or extra.
        val count = if (exact) nearest else ratio
        val whole = floor(count).toLong()
        val required = ceil(count).toLong()
        // Otherwise 14 in pieces of 6 gives whole 2, required 3, remainder 2 and extra 4; max
        // stops rounding from turning these negative.
        val remainder = if (exact) 0.0 else max(0.0, length - whole * i.pieceLength)
        val extra = if (exact) 0.0 else max(0.0, required * i.pieceLength - length)
        Numbers.result(remainder)
        Numbers.result(extra)
        return MetalResult(
            mass, length, perMetre, s.area, surface, endsArea,
            whole, remainder, required, extra,
        )
    }
}
