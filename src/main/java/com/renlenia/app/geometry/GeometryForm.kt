/*
 * Turns a form's string map into geometry results. initial supplies the default value for every
 * field, and calculate reads "mode" through Values, then dispatches to the matching
 * GeometryCalculator method. Modes that yield a single figure are wrapped here into a one-pair
 * list. Any bad field surfaces as a CalcError naming that field.
 */
package com.renlenia.app.geometry

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import com.renlenia.app.calc.Values

object GeometryForm {
    fun initial(): Map<String, String> = mapOf("mode" to "DIAGONAL", "a" to "", "b" to "", "c" to "", "slopeKind" to "RISE", "circleKind" to "DIAMETER", "areaKind" to "RECTANGLE", "volumeKind" to "BOX", "dimension" to "L", "from" to "M", "to" to "MM")

    fun calculate(form: Map<String, String>): List<Pair<GeoResultKey, Double>> {
        val values = Values(form)
        return when (values.text("mode")) {
            "DIAGONAL" -> GeometryCalculator.diagonal(values.number("a"), values.number("b"))
            "SLOPE" -> GeometryCalculator.slope(values.number("a"), values.number("b"), values.text("slopeKind"))
            "MITER" -> listOf(GeoResultKey.MITER to GeometryCalculator.miter(values.number("a")))
            "CIRCLE" -> GeometryCalculator.circle(values.number("a"), values.text("circleKind"))
            "AREA" -> listOf(GeoResultKey.AREA to GeometryCalculator.area(values.number("a"), values.number("b"), values.text("areaKind")))
            "VOLUME" -> {
                // Field c is read only for BOX, while other kinds pass 0.0, so c is never parsed
                // for a cylinder.
                val volume = GeometryCalculator.volume(values.number("a"), values.number("b"), if (values.text("volumeKind") == "BOX") values.number("c") else 0.0, values.text("volumeKind"))
                // LITRES is the volume times 1000, so a volume of 0.002 gives 2.
                listOf(GeoResultKey.VOLUME to volume, GeoResultKey.LITRES to Numbers.result(volume * 1_000.0, true))
            }
            "UNITS" -> {
                // The from unit must belong to the chosen dimension code, and convert then checks
                // that to matches it. For example, dimension "A" with from "M" fails here with
                // GEO_UNITS.
                if (GeometryCalculator.units.none { it.dimension == values.text("dimension") && it.key == values.text("from") }) throw CalcError("from", Issue.GEO_UNITS)
                listOf(GeoResultKey.CONVERTED to GeometryCalculator.convert(values.number("a"), values.text("from"), values.text("to")))
            }
            else -> throw CalcError("mode", Issue.NUMBER)
        }
    }
}
