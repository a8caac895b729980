/*
 * Converts the calculator's string form state into a CoatingInput and supplies the starting value
 * of each field. The shape field selects which surface keys are read. Dependent keys such as the
 * pipe wall or the sheet thickness are parsed only when the flags that need them are set, so
 * leaving them blank otherwise causes no failure.
 */
package com.renlenia.app.coating

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Values

object CoatingForm {
    /**
     * All values are strings: flags use "true" or "false", and the shape and unit fields hold
     * constant names.
     */
    fun initial(): Map<String, String> = mapOf(
        "shape" to "MANUAL",
        "area" to "", "diameter" to "", "wall" to "", "length" to "",
        "outer" to "true", "inner" to "false", "ends" to "0",
        "sheetLength" to "", "sheetWidth" to "", "sheetThickness" to "",
        "sheetCount" to "1", "sides" to "2", "edges" to "false",
        "layers" to "1", "rate" to "", "rateUnit" to "KG_M2",
        "reserve" to "0", "source" to "",
    )

    fun input(data: Map<String, String>): CoatingInput {
        val values = Values(data)
        val surface = when (values.text("shape")) {
            "MANUAL" -> PaintSurface.Manual(values.number("area"))
            "PIPE" -> {
                val inner = values.flag("inner")
                // Ends are read before the wall because their count decides whether the wall field
                // is needed.
                val ends = values.integer("ends", true)
                PaintSurface.Pipe(
                    diameterMm = values.number("diameter"),
                    wallMm = if (inner || ends > 0) values.number("wall") else null,
                    lengthM = values.number("length"),
                    outer = values.flag("outer"),
                    inner = inner,
                    openEnds = ends,
                )
            }
            "SHEET" -> {
                val edges = values.flag("edges")
                PaintSurface.Sheet(
                    lengthM = values.number("sheetLength"),
                    widthM = values.number("sheetWidth"),
                    thicknessMm = if (edges) values.number("sheetThickness") else null,
                    count = values.integer("sheetCount", true),
                    broadSides = values.integer("sides", true),
                    edges = edges,
                )
            }
            else -> throw CalcError("shape", Issue.NUMBER)
        }
        // The rate unit must match a PaintRateUnit constant name exactly; otherwise the rateUnit
        // field is flagged.
        val rateUnit = PaintRateUnit.entries.firstOrNull { it.name == values.text("rateUnit") }
            ?: throw CalcError("rateUnit", Issue.NUMBER)
        return CoatingInput(
            surface = surface,
            layers = values.integer("layers"),
            rate = values.number("rate"),
            rateUnit = rateUnit,
            reservePercent = values.number("reserve"),
        )
    }
}
