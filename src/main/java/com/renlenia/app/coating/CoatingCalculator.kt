/*
 * Computes the area to be painted for a manual area, a pipe or a set of sheets. It then combines
 * that area with the application rate, layer count and reserve percentage to give paint amounts.
 * Inputs are checked through Numbers or explicit tests, and a failure throws CalcError naming the
 * field at fault. Pipe areas sum the outer and inner lateral surfaces plus the end rings, and
 * sheet areas sum the broad faces plus the edge strips.
 */
package com.renlenia.app.coating

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import kotlin.math.PI

object CoatingCalculator {
    const val VERSION = "coating-1.0"

    fun area(surface: PaintSurface): Double = when (surface) {
        is PaintSurface.Manual -> Numbers.nonNegative(surface.areaM2, "area")
        is PaintSurface.Pipe -> {
            val diameter = Numbers.positive(surface.diameterMm, "diameter")
            val length = Numbers.nonNegative(surface.lengthM, "length")
            // Open ends may not be negative, and a zero-length pipe may not have any.
            if (surface.openEnds < 0 || (length == 0.0 && surface.openEnds > 0)) {
                throw CalcError("ends", Issue.INTEGER)
            }
            if (!surface.outer && !surface.inner && surface.openEnds == 0) {
                throw CalcError("surface", Issue.SURFACE)
            }
            val outerDiameter = diameter / 1_000.0
            // The wall is needed, and read, only when the inner surface or end rings are painted;
            // otherwise it stays zero.
            val wall = if (surface.inner || surface.openEnds > 0) {
                val wall = Numbers.positive(
                    surface.wallMm ?: throw CalcError("wall", Issue.REQUIRED),
                    "wall",
                )
                // A wall of half the diameter or more would leave no bore.
                if (wall >= diameter / 2.0) throw CalcError("wall", Issue.WALL)
                wall / 1_000.0
            } else 0.0
            // For example, D = 100 mm, wall 5 mm and length 2 m with the outer surface only give
            // PI × 0.1 × 2 ≈ 0.628 m². One open end adds PI × 0.005 × 0.095 ≈ 0.0015 m².
            val innerDiameter = outerDiameter - 2.0 * wall
            if (surface.inner && innerDiameter <= 0.0) throw CalcError("result", Issue.RANGE)
            // Each open end is a ring of area PI * wall * (D - wall).
            val value =
                (if (surface.outer) PI * outerDiameter * length else 0.0) +
                    (if (surface.inner) PI * innerDiameter * length else 0.0) +
                    surface.openEnds * PI * wall * (outerDiameter - wall)
            Numbers.result(value, length > 0.0)
        }
        is PaintSurface.Sheet -> {
            Numbers.positive(surface.lengthM, "sheetLength")
            Numbers.positive(surface.widthM, "sheetWidth")
            if (surface.count < 0) throw CalcError("sheetCount", Issue.INTEGER)
            // Broad sides may be 0, 1 or 2, and a sheet with no broad side must at least have its
            // edges painted.
            if (surface.broadSides < 0 || surface.broadSides >= 3 || (surface.broadSides == 0 && !surface.edges)) {
                throw CalcError("surface", Issue.SURFACE)
            }
            val thickness = if (surface.edges) {
                Numbers.positive(
                    surface.thicknessMm ?: throw CalcError("sheetThickness", Issue.REQUIRED),
                    "sheetThickness",
                ) / 1_000.0
            } else 0.0
            // For example, three 2 m × 1 m sheets painted on both sides with no edges give 3 × 2 ×
            // 2 × 1 = 12 m².
            Numbers.result(
                surface.count * (
                    surface.broadSides * surface.lengthM * surface.widthM +
                        if (surface.edges) 2.0 * thickness * (surface.lengthM + surface.widthM) else 0.0
                    ),
                surface.count > 0,
            )
        }
    }

    fun calculate(input: CoatingInput): CoatingResult {
        // The surface is validated before the layers, rate and reserve, so geometry errors are
        // reported first.
        val geometryArea = area(input.surface)
        if (input.layers <= 0) throw CalcError("layers", Issue.INTEGER)
        Numbers.positive(input.rate, "rate")
        Numbers.nonNegative(input.reservePercent, "reserve")
        // Rates are brought to an amount per m². Grams become kilograms, and coverage in m² per
        // litre is inverted, so 8 m²/L gives 0.125 L/m².
        val normalized = when (input.rateUnit) {
            PaintRateUnit.KG_M2, PaintRateUnit.L_M2 -> input.rate
            PaintRateUnit.G_M2 -> input.rate / 1_000.0
            PaintRateUnit.M2_L -> 1.0 / input.rate
        }
        Numbers.result(normalized, true)
        val oneLayer = Numbers.result(normalized * geometryArea, geometryArea > 0)
        val total = Numbers.result(input.layers * oneLayer, geometryArea > 0)
        // The reserve is a percentage of the total over all layers; for example, 10% of 5 kg adds
        // 0.5 kg, for 5.5 kg overall.
        val reserve = Numbers.result(input.reservePercent / 100.0 * total, total > 0 && input.reservePercent > 0)
        return CoatingResult(
            geometryArea,
            oneLayer,
            total,
            reserve,
            Numbers.result(total + reserve, geometryArea > 0),
            when (input.rateUnit) {
                // Mass-based rates yield kilograms, and volume-based rates yield litres.
                PaintRateUnit.KG_M2, PaintRateUnit.G_M2 -> PaintAmountUnit.KG
                PaintRateUnit.L_M2, PaintRateUnit.M2_L -> PaintAmountUnit.L
            },
        )
    }
}
