/*
 * Builds the coating tool's input form and turns its values into paint amounts. Each call to
 * fields rebuilds the form from the current values. Shape-specific inputs are added only for the
 * chosen shape, and some appear only when a toggle or the ends count needs them. The common inputs
 * always follow them: layers, rate unit, rate, reserve and source. evaluate converts the values
 * with CoatingForm.input and passes them to CoatingCalculator.calculate. It then formats five
 * labelled amounts, and the same list goes into the calculation report.
 */
package com.renlenia.app.coating

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber

/**
 * Tool that estimates paint and coating amounts. It gathers surfaces of three kinds and applies
 * `CoatingCalculator` to them.
 */
object CoatingTool : ToolDefinition {
    override val id = "coating"
    override val version = "coating-1.0"
    override val title = R.string.coat_title
    override val explanation = R.string.coat_explanation
    override val method = R.string.coat_method
    override val sources = listOf(
        R.string.coat_hempel to R.string.coat_hempel_url,
        R.string.coat_spreading to R.string.coat_spreading_url,
    )

    override fun initial(): Map<String, String> = CoatingForm.initial()

    override fun fields(values: Map<String, String>): List<ToolField> = buildList {
        add(
            ToolField.Choice(
                key = "shape",
                label = R.string.coat_shape,
                options = listOf(
                    "MANUAL" to R.string.coat_manual,
                    "PIPE" to R.string.coat_pipe,
                    "SHEET" to R.string.coat_sheet,
                ),
            ),
        )
        // If shape is unset or not one of the three codes, no shape-specific field is added, and
        // the form shows only the common fields.
        when (values["shape"]) {
            "SHEET" -> {
                add(ToolField.Number("sheetLength", R.string.coat_sheet_length))
                add(ToolField.Number("sheetWidth", R.string.coat_sheet_width))
                add(ToolField.Number("sheetCount", R.string.coat_sheet_count))
                add(
                    ToolField.Choice(
                        key = "sides",
                        label = R.string.coat_sides,
                        options = listOf(
                            "0" to R.string.coat_sides_zero,
                            "1" to R.string.coat_sides_one,
                            "2" to R.string.coat_sides_two,
                        ),
                    ),
                )
                add(ToolField.Toggle("edges", R.string.coat_edges))
                // The thickness field appears only when the edges value is exactly the string
                // "true", so switching edges off hides it.
                if (values["edges"] == "true") {
                    add(ToolField.Number("sheetThickness", R.string.coat_sheet_thickness))
                }
            }
            "PIPE" -> {
                add(ToolField.Number("diameter", R.string.coat_diameter))
                add(ToolField.Number("length", R.string.coat_length, R.string.coat_length_help))
                add(ToolField.Toggle("outer", R.string.coat_outer))
                add(ToolField.Toggle("inner", R.string.coat_inner))
                add(ToolField.Number("ends", R.string.coat_ends, R.string.coat_ends_help))
                // The ends text is trimmed and a comma is read as the decimal point, so "2,0"
                // gives 2.0 and counts as open ends; blank, unparseable or zero input gives false.
                val hasOpenEnds = values["ends"]?.trim()?.replace(',', '.')?.toDoubleOrNull()?.let { it > 0.0 } ?: false
                // Wall thickness is asked for when the inner surface is coated or at least one
                // open end is counted; outer-only pipes with no open ends never show it.
                if (values["inner"] == "true" || hasOpenEnds) {
                    add(ToolField.Number("wall", R.string.coat_wall))
                }
            }
            "MANUAL" -> add(ToolField.Number("area", R.string.coat_area))
            else -> {}
        }
        add(ToolField.Number("layers", R.string.coat_layers, R.string.coat_layers_help))
        add(
            ToolField.Choice(
                key = "rateUnit",
                label = R.string.coat_rate_unit,
                options = listOf(
                    "KG_M2" to R.string.coat_kg_m2,
                    "G_M2" to R.string.coat_g_m2,
                    "L_M2" to R.string.coat_l_m2,
                    "M2_L" to R.string.coat_m2_l,
                ),
            ),
        )
        // The rate label follows the selected rate unit, and an unset or KG_M2 unit falls through
        // to the kg label.
        add(
            ToolField.Number(
                key = "rate",
                label = when (values["rateUnit"]) {
                    "L_M2" -> R.string.coat_rate_l
                    "M2_L" -> R.string.coat_rate_coverage
                    "G_M2" -> R.string.coat_rate_g
                    else -> R.string.coat_rate_kg
                },
                hint = R.string.coat_rate_help,
            ),
        )
        add(ToolField.Number("reserve", R.string.coat_reserve, R.string.coat_reserve_help))
        add(
            ToolField.Text(
                key = "source",
                label = R.string.coat_source,
                hint = R.string.coat_source_help,
            ),
        )
    }

    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val result = CoatingCalculator.calculate(CoatingForm.input(values))
        // Any unit other than KG gets the litre label, and that label is inserted into every
        // amount row below.
        val unit = context.getString(
            if (result.unit == PaintAmountUnit.KG) R.string.coat_kg else R.string.coat_l,
        )
        // The rows always come in this order: area, per layer, total, reserve, then total with
        // reserve. Area is shown as is, and the four amounts use the unit label.
        val outputs = buildList {
            add(context.getString(R.string.coat_area) to formatNumber(result.areaM2))
            add(context.getString(R.string.coat_layer_result, unit) to formatNumber(result.perLayer))
            add(context.getString(R.string.coat_total_result, unit) to formatNumber(result.total))
            add(context.getString(R.string.coat_reserve_result, unit) to formatNumber(result.reserve))
            add(context.getString(R.string.coat_final_result, unit) to formatNumber(result.withReserve))
        }
        // The report gets the raw form values together with the formatted rows, so both describe
        // the same calculation.
        return ToolCalculation(outputs, calculationReport(context, this, values, outputs))
    }
}
