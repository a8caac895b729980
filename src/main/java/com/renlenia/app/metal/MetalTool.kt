/*
 * Connects the metal calculator to the shared tool framework. It supplies the tool's identity,
 * text resources and starting values, and adjusts edits to the form. It also rebuilds the visible
 * input list and turns a finished calculation into result rows. All form state is one string map
 * keyed by field id, shared by change, fields and evaluate. evaluate sends that map through
 * MetalForm.input to MetalCalculator.calculate and formats the returned figures.
 */
package com.renlenia.app.metal

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber

// Metal piece calculator: surface, mass and ordering for tubes,
// boxes, plates and round bars.
internal object MetalTool : ToolDefinition {
    override val id = "metal"
    override val version = "metal-1.0"
    override val title = R.string.metal_title
    override val explanation = R.string.metal_explanation
    override val method = R.string.metal_method
    /**
     * Each pair joins a source name resource with its link resource.
     */
    override val sources = listOf(
        R.string.bundle_density_source to R.string.bundle_density_url,
        R.string.bundle_units_source to R.string.bundle_units_url
    )

    override fun initial() = MetalForm.initial()

    override fun change(values: Map<String, String>, key: String, value: String): Map<String, String> {
        // The edit is applied to a copy, so values[key] still holds the previous mode. Switching
        // from "KG" to "PIECES" empties amount, while picking "KG" again leaves it as it was.
        val next = super.change(values, key, value).toMutableMap()
        // Clear the amount when the order mode changes.
        if (key == "mode" && value != values[key]) next["amount"] = ""
        return next
    }

    override fun fields(values: Map<String, String>): List<ToolField> {
        val fields = mutableListOf<ToolField>()
        // shape is null until a shape is chosen. In that case the form shows only the wall field
        // and the outer toggle among the shape-dependent inputs, because null differs from
        // "ROUND".
        val shape = values["shape"]

        fields += ToolField.Choice(
            "shape", R.string.metal_shape,
            listOf(
                "TUBE" to R.string.metal_tube,
                "BOX" to R.string.metal_box,
                "PLATE" to R.string.metal_plate,
                "ROUND" to R.string.metal_round
            )
        )

        // Tube gets diameter and wall, box gets width, height and wall, plate gets width and wall,
        // and round gets only diameter.
        if (shape == "TUBE" || shape == "ROUND") {
            fields += ToolField.Number("diameter", R.string.metal_diameter)
        }
        if (shape == "BOX" || shape == "PLATE") {
            fields += ToolField.Number("width", R.string.metal_width)
        }
        if (shape == "BOX") fields += ToolField.Number("height", R.string.metal_height)
        if (shape != "ROUND") fields += ToolField.Number("wall", R.string.metal_wall)

        if (shape == "BOX") {
            fields += ToolField.Toggle("rounded", R.string.metal_rounded)
            // The radius inputs appear only when the rounded toggle is stored as exactly "true".
            if (values["rounded"] == "true") {
                fields += ToolField.Number("outerRadius", R.string.metal_outer_radius, R.string.metal_radius_hint)
                fields += ToolField.Number("innerRadius", R.string.metal_inner_radius, R.string.metal_radius_hint)
            }
        }

        // Ordering mode
        fields += ToolField.Choice(
            "mode", R.string.metal_mode,
            listOf(
                "LENGTH" to R.string.metal_metres,
                "KG" to R.string.conc_kg,
                "TONNES" to R.string.conc_tonnes,
                "PIECES" to R.string.metal_pieces
            )
        )
        // The amount label follows the chosen mode, and a missing or unknown mode falls back to
        // the length label.
        val modeLabel = when (values["mode"]) {
            "KG" -> R.string.conc_amount_kg
            "TONNES" -> R.string.conc_amount_t
            "PIECES" -> R.string.metal_count
            else -> R.string.metal_length
        }
        fields += ToolField.Number("amount", modeLabel)
        val pieceLabel = if (shape == "PLATE") R.string.metal_plate_length else R.string.metal_piece_length
        fields += ToolField.Number("pieceLength", pieceLabel, R.string.metal_piece_hint)

        fields += ToolField.Number("density", R.string.bundle_density, R.string.metal_density_hint)
        fields += ToolField.Text("source", R.string.bundle_density_origin, R.string.bundle_origin_hint)

        // Plates pick how many sides count, from 0, 1 or 2, plus an edges toggle. Other shapes get
        // an outer toggle, and only the hollow tube and box also get an inner toggle.
        if (shape == "PLATE") {
            fields += ToolField.Choice(
                "sides", R.string.metal_sides,
                listOf("0" to R.string.metal_side0, "1" to R.string.metal_side1, "2" to R.string.metal_side2)
            )
            fields += ToolField.Toggle("edges", R.string.metal_edges)
        } else {
            fields += ToolField.Toggle("outer", R.string.metal_outer)
            if (shape == "BOX" || shape == "TUBE") {
                fields += ToolField.Toggle("inner", R.string.metal_inner)
            }
        }
        // Every shape, including a missing one, gets the ends field.
        fields += ToolField.Number("ends", R.string.metal_ends, R.string.metal_ends_hint)
        return fields
    }

    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val input = MetalForm.input(values)
        val r = MetalCalculator.calculate(input)

        // Numeric rows go through formatNumber. Mass is divided by 1000, so 2500 becomes 2.5 in
        // the tonnes row. Section is multiplied by 1,000,000, so 0.0004 becomes 400.
        val rows = listOf(
            R.string.metal_result_surface to r.surface,
            R.string.metal_result_mass to r.mass,
            R.string.metal_result_t to r.mass / 1000.0,
            R.string.metal_result_length to r.length,
            R.string.metal_result_per_m to r.perMetre,
            R.string.metal_result_section to r.section * 1_000_000.0,
            R.string.metal_result_ends to r.endsArea,
            R.string.metal_result_remainder to r.remainder,
            R.string.metal_result_extra to r.extra
        ).map { context.getString(it.first) to formatNumber(it.second) } + listOf(
            context.getString(R.string.metal_result_whole) to r.whole.toString(),
            context.getString(R.string.metal_result_required) to r.required.toString(),
            context.getString(R.string.bundle_basis) to context.getString(
                if (input.shape is MetalShape.Box && values["rounded"] != "true") R.string.metal_approx
                else R.string.metal_model
            )
        )
        // The report is built from the same rows plus the raw form values.
        return ToolCalculation(rows, calculationReport(context, this, values, rows))
    }
}
