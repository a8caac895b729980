/*
 * Defines a labour-productivity tool whose input form changes with the chosen mode, and whose
 * results come from ProductivityCalculator. fields and evaluate both read the same map of raw
 * strings, keyed by field id, so the ids added in fields must match the keys that
 * ProductivityForm.input and evaluate look up. evaluate first converts the map into input, then
 * calculates, and then maps each result kind to localized label and formatted value pairs. Those
 * rows serve both as the visible result and as the content passed to calculationReport.
 */
package com.renlenia.app.productivity

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber

object ProductivityTool : ToolDefinition {
    override val id = "productivity"; override val version = "productivity-1.0"
    override val title = R.string.work_title; override val explanation = R.string.work_explanation
    override val method = R.string.work_method
    override val sources = listOf(R.string.work_source_bls to R.string.work_source_bls_url)
    override fun initial() = ProductivityForm.initial()
    /**
     * PEOPLE drops the workers field and SHIFTS drops the shift count. Only those two modes add
     * the rate kind and rate fields. A missing mode gets the same fields as ACTUAL or
     * REQUIRED_RATE.
     */
    override fun fields(values: Map<String, String>) = buildList {
        // The trimmed unit text is passed as a format argument into the volume and rate labels.
        val unit = values["unit"].orEmpty().trim()
        val mode = values["mode"]
        add(ToolField.Choice("mode", R.string.work_task, listOf("ACTUAL" to R.string.work_actual, "PEOPLE" to R.string.work_people, "SHIFTS" to R.string.work_shifts, "REQUIRED_RATE" to R.string.work_required)))
        add(ToolField.Text("unit", R.string.work_unit, R.string.work_unit_help, 24))
        // Only ACTUAL uses the actual-volume wording; every other mode, including none, shows the
        // target-volume wording.
        add(ToolField.Number("volume", if (mode == "ACTUAL") R.string.work_volume_actual else R.string.work_volume_target, args = listOf(unit)))
        if (mode != "PEOPLE") add(ToolField.Number("workers", R.string.work_workers))
        add(ToolField.Number("hours", R.string.work_hours, R.string.work_hours_help))
        if (mode != "SHIFTS") add(ToolField.Number("shifts", R.string.work_shift_count, R.string.work_shift_help))
        if (mode == "PEOPLE" || mode == "SHIFTS") {
            add(ToolField.Choice("rateUnit", R.string.work_rate_kind, listOf("OUTPUT_PER_HOUR" to R.string.work_output_rate, "HOURS_PER_OUTPUT" to R.string.work_labor_rate)))
            // The label follows the current rateUnit. Any value other than HOURS_PER_OUTPUT,
            // including an empty one, gets the output-rate label.
            add(ToolField.Number("rate", if (values["rateUnit"] == "HOURS_PER_OUTPUT") R.string.work_rate_labor else R.string.work_rate_output, R.string.work_rate_help, listOf(unit)))
        }
        add(ToolField.Text("source", R.string.work_source, R.string.work_source_help))
    }
    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val input = ProductivityForm.input(values)
        val result = ProductivityCalculator.calculate(input)
        val unit = values["unit"].orEmpty().trim()
        // Labels of unit-less values are formatted without the unit argument
        fun fixed(id: Int, value: Double, withUnit: Boolean = true) =
            (if (withUnit) context.getString(id, unit) else context.getString(id)) to formatNumber(value)
        // Each result kind yields its own list of rows, so the number and order of rows differ by
        // mode.
        val rows = when (result) {
            is WorkResult.Rates -> {
                // A null hoursPerUnit is shown as the localized zero-intensity text instead of a
                // number.
                val intensity = result.hoursPerUnit?.let { formatNumber(it) } ?: context.getString(R.string.work_zero_intensity)
                listOf(
                    fixed(R.string.work_person_hours, result.personHours, false),
                    fixed(R.string.work_person_period, result.perPersonPeriod),
                    fixed(R.string.work_person_shift, result.perPersonShift),
                    fixed(if (input.mode == WorkMode.REQUIRED_RATE) R.string.work_required_hour else R.string.work_person_hour, result.perPersonHour),
                    fixed(R.string.work_crew_hour, result.crewPerHour),
                    fixed(R.string.work_crew_shift, result.crewPerShift),
                    context.getString(R.string.work_hours_per_unit, unit) to intensity
                )
            }
            is WorkResult.People -> listOf(
                fixed(R.string.work_exact_people, result.exact, false),
                context.getString(R.string.work_rounded_people) to result.rounded.toString(),
                fixed(R.string.work_capacity, result.capacity),
                fixed(R.string.work_surplus, result.surplus)
            )
            is WorkResult.Shifts -> listOf(
                fixed(R.string.work_exact_shifts, result.exact, false),
                context.getString(R.string.work_rounded_shifts) to result.rounded.toString(),
                fixed(R.string.work_elapsed_hours, result.workHours, false),
                fixed(R.string.work_last_shift_hours, result.lastShiftHours, false)
            )
        }
        // The report receives the raw values together with the same rows that are shown on screen.
        return ToolCalculation(rows, calculationReport(context, this, values, rows))
    }
}
