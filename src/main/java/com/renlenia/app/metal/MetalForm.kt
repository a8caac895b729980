/*
 * Holds the default text values of the metal form and turns a filled form into a MetalInput.
 * initial stores every key as a string, and input reads them back through Values. The shape is
 * chosen first because it decides which dimension and surface fields are read and which are forced
 * off.
 */
package com.renlenia.app.metal

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Values

object MetalForm {
    fun initial(): Map<String, String> = mapOf(
        "shape" to "BOX",
        "mode" to "LENGTH",
        "amount" to "",
        "density" to "",
        "source" to "",
        "diameter" to "",
        "wall" to "",
        "width" to "",
        "height" to "",
        "rounded" to "false",
        "outerRadius" to "0",
        "innerRadius" to "0",
        "pieceLength" to "6",
        "outer" to "true",
        "inner" to "false",
        "ends" to "0",
        "sides" to "2",
        "edges" to "false",
    )

    fun input(m: Map<String, String>): MetalInput {
        val v = Values(m)
        // Plate thickness is read from the wall key, and an unknown shape name is reported with
        // Issue.NUMBER.
        val shape = when (v.text("shape")) {
            "TUBE" -> MetalShape.Tube(v.number("diameter"), v.number("wall"))
            "ROUND" -> MetalShape.Round(v.number("diameter"))
            "PLATE" -> MetalShape.Plate(v.number("width"), v.number("wall"))
            "BOX" -> {
                // Radii are read only when rounded is set, so leftover radius text is ignored for
                // square corners.
                val rounded = v.flag("rounded")
                MetalShape.Box(
                    v.number("width"), v.number("height"), v.number("wall"),
                    if (rounded) v.number("outerRadius") else 0.0,
                    if (rounded) v.number("innerRadius") else 0.0,
                )
            }
            else -> throw CalcError("shape", Issue.NUMBER)
        }
        // Mode must match an enum name exactly.
        val mode = MetalMode.entries.firstOrNull { it.name == v.text("mode") }
            ?: throw CalcError("mode", Issue.NUMBER)
        // Outer applies to all shapes except Plate, and inner only to Box and Tube. Sides and
        // edges apply only to Plate; the rest are forced off.
        return MetalInput(
            shape,
            mode,
            if (mode == MetalMode.PIECES) v.integer("amount", true).toDouble() else v.number("amount"),
            v.number("density"),
            v.number("pieceLength"),
            shape !is MetalShape.Plate && v.flag("outer"),
            (shape is MetalShape.Box || shape is MetalShape.Tube) && v.flag("inner"),
            v.integer("ends", true),
            (if (shape is MetalShape.Plate) v.integer("sides", true) else 0),
            shape is MetalShape.Plate && v.flag("edges"),
        )
    }
}
