/*
 * Defines the geometry tool: it builds a form whose fields depend on the chosen task, clears
 * inputs when the task or shape changes, and turns the numbers computed by GeometryForm into
 * labelled, formatted results and a report. The host asks fields for the inputs to show for the
 * current values, passes each edit through change, and calls evaluate to produce the output. The
 * units offered for conversion come from GeometryCalculator.units filtered by dimension. Their
 * display names come from the private unitLabels table, which both fields and evaluate use.
 */
package com.renlenia.app.geometry

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber

object GeometryTool : ToolDefinition {
    override val id = "geometry"
    override val version = "geometry-1.1"
    override val title = R.string.geo_title
    override val explanation = R.string.geo_explanation
    override val method = R.string.geo_method
    override val sources = listOf(R.string.geo_trig_source to R.string.geo_trig_url, R.string.bundle_units_source to R.string.bundle_units_url)
    /**
     * Saved forms from geometry-1.0 and from the current version open; any other saved version is
     * refused.
     */
    override fun canOpen(savedVersion: String): Boolean = savedVersion in listOf("geometry-1.0", version)
    override fun initial() = GeometryForm.initial()
    override fun change(values: Map<String, String>, key: String, value: String): Map<String, String> {
        // Starts from the default handling in super.change, then applies two follow-up rules;
        // re-selecting a choice with its current value triggers neither.
        val next = super.change(values, key, value).toMutableMap()
        // A new task or shape invalidates the entered measurements
        if (value != values[key] && key in setOf("mode", "slopeKind", "circleKind", "areaKind", "volumeKind", "dimension")) {
            // All three measurement fields are cleared, even ones the new layout does not show, so
            // a number typed for one meaning is not reused under another label.
            next["a"] = ""; next["b"] = ""; next["c"] = ""
        }
        // Preselect units belonging to the newly chosen dimension
        if (key == "dimension" && value != values[key]) {
            val units = GeometryCalculator.units.filter { it.dimension == value }
            // 'from' takes the last matching unit and 'to' the first, so with two or more units
            // the pair differs; with one unit both are the same, and with none the previous
            // selections stay.
            if (units.isNotEmpty()) { next["from"] = units.last().key; next["to"] = units.first().key }
        }
        return next
    }

    /**
     * Always begins with the task chooser, then appends the inputs for the current mode, with
     * labels picked from choices already made.
     */
    override fun fields(values: Map<String, String>): List<ToolField> {
        val fields = mutableListOf<ToolField>(ToolField.Choice("mode", R.string.geo_task, listOf(
            "DIAGONAL" to R.string.geo_diagonal_mode,
            "SLOPE" to R.string.geo_slope_mode,
            "CIRCLE" to R.string.geo_circle_mode,
            "AREA" to R.string.geo_area_mode,
            "VOLUME" to R.string.geo_volume_mode,
            "UNITS" to R.string.geo_units_mode,
            "MITER" to R.string.geo_miter_mode
        )))
        // A missing or unrecognised mode adds nothing, leaving only the task chooser.
        when (values["mode"]) {
            "DIAGONAL" -> {
                fields += ToolField.Number("a", R.string.geo_side_a)
                fields += ToolField.Number("b", R.string.geo_side_b)
            }
            "SLOPE" -> {
                fields += ToolField.Choice("slopeKind", R.string.geo_slope_given, listOf(
                    "RISE" to R.string.geo_rise_given,
                    "PERCENT" to R.string.geo_percent_given,
                    "ANGLE" to R.string.geo_angle_given
                ))
                fields += ToolField.Number("a", R.string.geo_run, R.string.geo_run_hint)
                // The label of b follows slopeKind, with rise as the default; the field is signed,
                // so negative values are accepted.
                fields += ToolField.Number(
                    "b",
                    when (values["slopeKind"]) {
                        "PERCENT" -> R.string.geo_input_percent
                        "ANGLE" -> R.string.geo_input_angle
                        else -> R.string.geo_input_rise
                    },
                    R.string.geo_slope_sign,
                    signed = true
                )
            }
            "CIRCLE" -> {
                fields += ToolField.Choice("circleKind", R.string.geo_circle_given, listOf(
                    "DIAMETER" to R.string.geo_diameter_given,
                    "RADIUS" to R.string.geo_radius_given,
                    "CIRCUMFERENCE" to R.string.geo_circ_given
                ))
                fields += ToolField.Number("a", when (values["circleKind"]) {
                    "RADIUS" -> R.string.geo_radius
                    "CIRCUMFERENCE" -> R.string.geo_circ
                    else -> R.string.geo_diameter
                })
            }
            "AREA" -> {
                fields += ToolField.Choice("areaKind", R.string.geo_shape, listOf(
                    "RECTANGLE" to R.string.geo_rectangle,
                    "TRIANGLE" to R.string.geo_triangle
                ))
                fields += ToolField.Number("a", R.string.geo_base)
                fields += ToolField.Number("b", if (values["areaKind"] == "TRIANGLE") R.string.geo_perp_height else R.string.geo_width)
            }
            "VOLUME" -> {
                fields += ToolField.Choice("volumeKind", R.string.geo_shape, listOf(
                    "BOX" to R.string.geo_box,
                    "CYLINDER" to R.string.geo_cylinder
                ))
                // A cylinder uses a as diameter and b as height, while a box uses a and b for
                // length and width and adds c for height.
                fields += ToolField.Number("a", if (values["volumeKind"] == "CYLINDER") R.string.geo_diameter else R.string.geo_length)
                fields += ToolField.Number("b", if (values["volumeKind"] == "CYLINDER") R.string.geo_height else R.string.geo_width)
                if (values["volumeKind"] == "BOX") fields += ToolField.Number("c", R.string.geo_height)
            }
            "UNITS" -> {
                fields += ToolField.Choice("dimension", R.string.geo_dimension, listOf("L" to R.string.geo_length_kind, "A" to R.string.geo_area_mode, "V" to R.string.geo_volume_mode, "W" to R.string.geo_mass_kind))
                // Only the units of the selected dimension are offered; with no dimension chosen
                // the lists are empty.
                val units = GeometryCalculator.units.filter { it.dimension == values["dimension"] }
                // getValue requires every unit key from GeometryCalculator to have an entry in
                // unitLabels, otherwise it throws.
                val names = units.map { it.key to unitLabels.getValue(it.key) }
                fields += ToolField.Choice("from", R.string.geo_from, names)
                fields += ToolField.Choice("to", R.string.geo_to, names)
                // Signed, so negative values can be converted.
                fields += ToolField.Number("a", R.string.geo_value, signed = true)
            }
            "MITER" -> fields += ToolField.Number("a", R.string.geo_turn_input, R.string.geo_turn_hint)
        }
        return fields
    }

    /**
     * Computes the raw numbers through GeometryForm, then pairs each result key with its localized
     * label and formatted value, keeping the order returned.
     */
    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val raw = GeometryForm.calculate(values)
        val labels = mapOf(
            GeoResultKey.DIAGONAL to R.string.geo_diagonal,
            GeoResultKey.AREA to R.string.geo_area,
            GeoResultKey.PERIMETER to R.string.geo_perimeter,
            GeoResultKey.RISE to R.string.geo_input_rise,
            GeoResultKey.PERCENT to R.string.geo_input_percent,
            GeoResultKey.ANGLE to R.string.geo_input_angle,
            GeoResultKey.SLOPE_LENGTH to R.string.geo_slope_length,
            GeoResultKey.RADIUS to R.string.geo_radius,
            GeoResultKey.DIAMETER to R.string.geo_diameter,
            GeoResultKey.CIRCUMFERENCE to R.string.geo_circ,
            GeoResultKey.VOLUME to R.string.geo_volume,
            GeoResultKey.LITRES to R.string.geo_litres,
            GeoResultKey.MITER to R.string.geo_miter_result
        )
        val results = raw.map { (key, value) ->
            val label = if (key == GeoResultKey.CONVERTED) context.getString(R.string.geo_converted, context.getString(unitLabels.getValue(values["to"]!!))) else context.getString(labels.getValue(key))
            label to formatNumber(value)
        }
        // The report covers the inputs and results; in miter mode a line of help text is appended
        // after a newline.
        return ToolCalculation(results, calculationReport(context, this, values, results) + if (values["mode"] == "MITER") "\n${context.getString(R.string.geo_miter_help)}" else "")
    }

    /**
     * Unit keys mapped to display strings, used for the from/to choices and for the converted
     * result's label.
     */
    private val unitLabels = mapOf(
        "MM" to R.string.geo_mm,
        "CM" to R.string.geo_cm,
        "M" to R.string.geo_m,
        "KM" to R.string.geo_km,
        "MM2" to R.string.geo_mm2,
        "CM2" to R.string.geo_cm2,
        "M2" to R.string.geo_m2,
        "HA" to R.string.geo_ha,
        "CM3" to R.string.geo_cm3,
        "LITRE" to R.string.geo_litre,
        "M3" to R.string.geo_m3,
        "G" to R.string.geo_g,
        "KG" to R.string.geo_kg,
        "T" to R.string.geo_t
    )
}
