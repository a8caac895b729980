/*
 * Checks geometry inputs and computes diagonals, slopes, circles, areas, volumes, miter angles and
 * unit conversions, throwing CalcError with a field name and an Issue when an input or result is
 * out of range. Methods that return several figures pass their pairs through checked, which calls
 * finite on each value. Unit conversion looks up both keys in the units table and requires the
 * same dimension code. It then scales the value through BigDecimal factors that are relative to
 * the factor-1 unit of that dimension. The object holds no mutable state.
 */
package com.renlenia.app.geometry

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.tan

object GeometryCalculator {
    const val VERSION: String = "geometry-1.1"
    /**
     * Each entry holds a key, a dimension code and a factor relative to the unit with factor 1 in
     * that dimension. For example, KM at 1000 means 1 KM equals 1000 M.
     */
    val units: List<MeasureUnit> = listOf(
        unit("MM", "L", "0.001"), unit("CM", "L", "0.01"), unit("M", "L", "1"), unit("KM", "L", "1000"),
        unit("MM2", "A", "0.000001"), unit("CM2", "A", "0.0001"), unit("M2", "A", "1"), unit("HA", "A", "10000"),
        unit("CM3", "V", "0.000001"), unit("LITRE", "V", "0.001"), unit("M3", "V", "1"),
        unit("G", "W", "0.001"), unit("KG", "W", "1"), unit("T", "W", "1000"),
    )

    /**
     * The factor is parsed from a string so that decimal factors such as 0.000001 are exact
     * BigDecimals.
     */
    private fun unit(key: String, dimension: String, factor: String): MeasureUnit =
        MeasureUnit(key, dimension, BigDecimal(factor))

    /**
     * Returns the number unchanged, but throws RANGE for NaN or either infinity.
     */
    private fun finite(number: Double): Double {
        if (!number.isFinite()) throw CalcError("result", Issue.RANGE)
        return number
    }

    /**
     * The turn must be finite, at least 0 and below 180. Each cut is half the turn, so 90 gives
     * 45.
     */
    fun miter(turn: Double): Double {
        if (!turn.isFinite() || turn < 0.0 || turn >= 180.0) throw CalcError("a", Issue.GEO_MITER)
        return turn / 2.0
    }

    /**
     * Width 3 and height 4 give a diagonal of 5, an area of 12 and a perimeter of 14.
     */
    fun diagonal(width: Double, height: Double): List<Pair<GeoResultKey, Double>> {
        Numbers.positive(width, "a"); Numbers.positive(height, "b")
        return checked(
            listOf(
                GeoResultKey.DIAGONAL to hypot(width, height),
                GeoResultKey.AREA to Numbers.result(width * height, true),
                GeoResultKey.PERIMETER to 2.0 * (width + height),
            ),
        )
    }

    /**
     * The input is first reduced by kind to a gradient, meaning rise per unit of run, and all four
     * results come from that gradient. With run 4 and RISE 1 the gradient is 0.25, so percent is
     * 25, the angle is about 14.04 and the length is about 4.12.
     */
    fun slope(run: Double, value: Double, kind: String): List<Pair<GeoResultKey, Double>> {
        Numbers.positive(run, "a"); finite(value)
        val gradient = when (kind) {
            "RISE" -> value / run
            "PERCENT" -> value / 100.0
            "ANGLE" -> {
                // At ±90 the tangent has no finite value, so these angles are rejected before tan
                // is called.
                if (abs(value) >= 90.0) throw CalcError("b", Issue.GEO_ANGLE)
                tan(Math.toRadians(value))
            }
            else -> throw CalcError("slopeKind", Issue.NUMBER)
        }
        // For the PERCENT and ANGLE kinds, rise is rebuilt as run times gradient. For example, run
        // 10 at PERCENT 5 gives a gradient of 0.05 and a rise of 0.5.
        val rise = finite(run * gradient); val percent = 100.0 * gradient; val angle = Math.toDegrees(atan(gradient)); val length = hypot(run, rise)
        // A non-zero input that collapses to zero has underflowed
        if (value != 0.0 && (gradient == 0.0 || rise == 0.0 || angle == 0.0)) throw CalcError("result", Issue.RANGE)
        return checked(listOf(GeoResultKey.RISE to rise, GeoResultKey.PERCENT to percent, GeoResultKey.ANGLE to angle, GeoResultKey.SLOPE_LENGTH to length))
    }

    /**
     * The input is converted to a radius first. DIAMETER 10 gives radius 5, a circumference of
     * about 31.42 and an area of about 78.54.
     */
    fun circle(value: Double, kind: String): List<Pair<GeoResultKey, Double>> {
        Numbers.positive(value, "a")
        val radius = when (kind) {
            "RADIUS" -> value
            "DIAMETER" -> value / 2.0
            "CIRCUMFERENCE" -> value / (2.0 * PI)
            else -> throw CalcError("circleKind", Issue.NUMBER)
        }
        return checked(
            listOf(
                GeoResultKey.RADIUS to radius,
                GeoResultKey.DIAMETER to 2.0 * radius,
                GeoResultKey.CIRCUMFERENCE to 2.0 * PI * radius,
                GeoResultKey.AREA to Numbers.result(PI * radius * radius, true),
            ),
        )
    }

    fun area(width: Double, height: Double, kind: String): Double {
        Numbers.positive(width, "a"); Numbers.positive(height, "b")
        // TRIANGLE halves the product, so 6 and 4 give 12.
        return Numbers.result(when (kind) { "RECTANGLE" -> width * height; "TRIANGLE" -> width * height / 2.0; else -> throw CalcError("areaKind", Issue.NUMBER) }, true)
    }

    fun volume(width: Double, height: Double, length: Double, kind: String): Double {
        Numbers.positive(width, "a"); Numbers.positive(height, "b")
        // CYLINDER treats width as the diameter and ignores length. Width 2 and height 3 give
        // radius 1 and a volume of about 9.42.
        return Numbers.result(when (kind) { "BOX" -> { Numbers.positive(length, "c"); width * height * length }; "CYLINDER" -> { val radius = width / 2.0; PI * radius * radius * height }; else -> throw CalcError("volumeKind", Issue.NUMBER) }, true)
    }

    fun convert(value: Double, from: String, to: String): Double {
        finite(value)
        val source = units.firstOrNull { it.key == from } ?: throw CalcError("from", Issue.NUMBER)
        val target = units.firstOrNull { it.key == to } ?: throw CalcError("to", Issue.NUMBER)
        if (source.dimension != target.dimension) throw CalcError("to", Issue.GEO_UNITS)
        // BigDecimal.valueOf uses the double's shortest decimal text, and the quotient is rounded
        // to DECIMAL128. For example, 2.5 M to MM is 2.5 × 1 ÷ 0.001 = 2500.
        val converted = BigDecimal.valueOf(value).multiply(source.factor).divide(target.factor, MathContext.DECIMAL128).toDouble()
        // A non-zero value that becomes 0.0 as a double has underflowed.
        if (value != 0.0 && converted == 0.0) throw CalcError("result", Issue.RANGE)
        return finite(converted)
    }

    // Rejects the list if any value is infinite or NaN
    private fun checked(results: List<Pair<GeoResultKey, Double>>): List<Pair<GeoResultKey, Double>> =
        results.onEach { (_, value) -> finite(value) }
}
