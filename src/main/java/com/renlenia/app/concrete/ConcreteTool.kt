/*
 * Plugs the concrete calculation into the tool framework by declaring its string resources, form
 * fields, edit rule and evaluation. The amount field's label follows the selected mode; TONNES, a
 * missing mode and an unknown mode all use the tonnes label. Evaluation runs ConcreteForm, formats
 * volume, mass in kilograms and tonnes, and density into labelled rows, appends a basis row naming
 * the user-entered density, and builds the report from those same rows.
 */
package com.renlenia.app.concrete

import android.content.Context

import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber

object ConcreteTool : ToolDefinition {
    override val id = "concrete"
    override val version = ConcreteCalculator.VERSION
    override val title = R.string.conc_title
    override val explanation = R.string.conc_explanation
    override val method = R.string.conc_method
    override val sources = listOf(
        R.string.bundle_density_source to R.string.bundle_density_url,
        R.string.bundle_units_source to R.string.bundle_units_url,
    )

    override fun initial() = ConcreteForm.initial()
    /**
     * After the inherited change runs, a real switch of mode clears the amount, so a number typed
     * for one unit is not read in another; picking the same mode again keeps it.
     */
    override fun change(values: Map<String, String>, key: String, value: String) =
        super.change(values, key, value).toMutableMap().also { next ->
            if (key == "mode" && value != values[key]) next["amount"] = ""
        }

    override fun fields(values: Map<String, String>): List<ToolField> = listOf(
        ToolField.Choice("mode", R.string.conc_mode, listOf(
            "TONNES" to R.string.conc_tonnes,
            "KG" to R.string.conc_kg,
            "VOLUME" to R.string.conc_volume,
        )),
        ToolField.Number("amount", when (values["mode"]) {
            "KG" -> R.string.conc_amount_kg
            "VOLUME" -> R.string.conc_amount_volume
            else -> R.string.conc_amount_t
        }),
        ToolField.Number("density", R.string.bundle_density, R.string.conc_density_hint),
        ToolField.Text("source", R.string.bundle_density_origin, R.string.bundle_origin_hint),
    )

    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val result = ConcreteForm.calculate(values)
        // Tonnes are derived here rather than stored: 2500 kg shows as 2.5 t.
        val rows = listOf(
            R.string.conc_result_volume to result.volumeM3,
            R.string.conc_result_kg to result.massKg,
            R.string.conc_result_t to result.massKg / 1_000.0,
            R.string.bundle_density to result.density,
        ).map { context.getString(it.first) to formatNumber(it.second) } +
            (context.getString(R.string.bundle_basis) to context.getString(R.string.bundle_user_density))
        return ToolCalculation(rows, calculationReport(context, this, values, rows))
    }
}
