/*
 * Plugs the welding calculator into the shared tool framework: its identity, texts, the form to
 * show and how entered values become result rows. fields rebuilds the form from the current
 * values, so the quantity and mode choices decide which number fields appear. evaluate parses
 * values with WeldForm, runs WeldCalculator, formats labelled rows and hands them with the raw
 * values to calculationReport. Mode decides the extra rows: PEOPLE adds feasibility, required
 * count and deadline capacity, DAYS adds unused welders.
 */
package com.renlenia.app.welding

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.calculationReport
import java.math.BigDecimal

object WeldTool : ToolDefinition {
    override val id = "welding"
    /**
     * Embeds WeldNorms.VERSION, so any change to the norm table version changes this tool version
     * too.
     */
    override val version = "welding-1.0/${WeldNorms.VERSION}"
    override val title = R.string.weld_title
    override val introduction = R.string.weld_explanation
    override val explanation = R.string.weld_explanation
    override val method = R.string.weld_method
    override val sources = listOf(R.string.weld_source to R.string.weld_source_url)
    override fun initial() = WeldForm.initial()

    /**
     * The first argument of each field is its key in values; because the current values are passed
     * in, the list changes whenever a choice changes.
     */
    override fun fields(values: Map<String, String>) = buildList {
        add(ToolField.Choice("mode", R.string.weld_task, listOf("DAYS" to R.string.weld_days_mode, "PEOPLE" to R.string.weld_people_mode)))
        add(ToolField.Number("diameter", R.string.weld_diameter, R.string.weld_diameter_hint))
        add(ToolField.Choice("wall", R.string.weld_wall, listOf("6" to R.string.weld_wall6, "8" to R.string.weld_wall8, "10" to R.string.weld_wall10)))
        add(ToolField.Choice("orientation", R.string.weld_orientation, listOf("HORIZONTAL" to R.string.weld_horizontal, "VERTICAL" to R.string.weld_vertical)))
        add(ToolField.Choice("quantity", R.string.weld_quantity, listOf("LINE" to R.string.weld_line, "JOINTS" to R.string.weld_joints_known)))
        // Only "LINE" shows length, stock and ends; any other value, including a missing key,
        // shows the joint count instead.
        if (values["quantity"] == "LINE") {
            add(ToolField.Number("length", R.string.weld_length, R.string.weld_line_hint))
            add(ToolField.Number("stock", R.string.weld_stock, R.string.weld_stock_hint))
            add(ToolField.Choice("ends", R.string.weld_ends, listOf("0" to R.string.weld_end0, "1" to R.string.weld_end1, "2" to R.string.weld_end2)))
        } else add(ToolField.Number("joints", R.string.weld_joints, R.string.weld_joints_hint))
        add(ToolField.Number("hours", R.string.weld_hours, R.string.weld_hours_hint))
        add(ToolField.Number("reserve", R.string.weld_reserve, R.string.weld_reserve_hint))
        // Only "DAYS" asks for the welder count; any other mode, including an unset one, asks for
        // a deadline instead.
        if (values["mode"] == "DAYS") add(ToolField.Number("welders", R.string.weld_welders)) else add(ToolField.Number("deadline", R.string.weld_deadline, R.string.weld_deadline_hint))
        add(ToolField.Number("stations", R.string.weld_stations, R.string.weld_stations_hint))
        add(ToolField.Number("fronts", R.string.weld_fronts, R.string.weld_fronts_hint))
        add(ToolField.Toggle("scope", R.string.weld_scope))
    }

    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        // Parsing and calculation run before any row is built, so a CalcError thrown here ends
        // evaluate with no partial output.
        val input = WeldForm.input(values)
        val result = WeldCalculator.calculate(input)
        val rows = buildList<Pair<String, String>> {
            add(context.getString(R.string.weld_result_scope) to context.getString(R.string.weld_only_welding))
            // The feasibility, required and capacity rows appear only in PEOPLE mode; a null
            // required is shown as a text rather than a number.
            if (input.mode == WeldMode.PEOPLE) {
                add(context.getString(R.string.weld_feasible) to
                    context.getString(if (result.feasible) R.string.weld_yes else R.string.weld_no))
                add(context.getString(R.string.weld_required) to
                    (result.required?.toString() ?: context.getString(R.string.weld_one_joint_long)))
                // A reason is given only when infeasible: a null required selects the
                // short-deadline text, any count selects the resource-limit text.
                if (!result.feasible) {
                    add(context.getString(R.string.weld_reason) to context.getString(
                        if (result.required == null) R.string.weld_short_deadline else R.string.weld_resource_limit))
                }
                add(context.getString(R.string.weld_deadline_capacity) to result.capacityAtDeadline.toString())
            }
            // The value is always workingDays; feasible only switches the label, and this applies
            // in both modes.
            add(context.getString(if (result.feasible) R.string.weld_result_days else R.string.weld_limited_days) to result.workingDays.toString())
            add(context.getString(R.string.weld_active) to result.active.toString())
            // Unused welders are input minus active, e.g. 5 entered with 3 active gives 2.
            if (input.mode == WeldMode.DAYS) add(context.getString(R.string.weld_unused) to (input.welders - result.active).toString())
            add(context.getString(R.string.weld_result_joints) to input.joints.toString())
            // The pieces row is added only when input.pieces is non-null.
            input.pieces?.let { add(context.getString(R.string.weld_pieces) to it.toString()) }
            add(context.getString(R.string.weld_norm_rate) to fmt(input.norm.hours))
            add(context.getString(R.string.weld_labor) to fmt(result.normHours))
            add(context.getString(R.string.weld_planning_labor) to fmt(result.planningHours))
            add(context.getString(R.string.weld_norm_elapsed) to fmt(result.normElapsedHours))
            add(context.getString(R.string.weld_elapsed) to fmt(result.elapsedHours))
            add(context.getString(R.string.weld_first_shift) to result.firstShiftJoints.toString())
            add(context.getString(R.string.weld_joint_loads) to result.jointLoads.toString())
            add(context.getString(R.string.weld_norm_code) to input.norm.code)
            add(context.getString(R.string.weld_page) to input.norm.page.toString())
            // With walls of 6, 8 or 10, only group 108 with wall 10 selects weld_grade56; every
            // other norm selects weld_grade456.
            add(context.getString(R.string.weld_qualification) to
                context.getString(if (input.norm.group == 108 && input.norm.wall > 8)
                    R.string.weld_grade56 else R.string.weld_grade456))
            add(context.getString(R.string.weld_included) to context.getString(R.string.weld_included_text))
            add(context.getString(R.string.weld_excluded) to context.getString(R.string.weld_excluded_text))
            add(context.getString(R.string.weld_model) to context.getString(R.string.weld_model_text))
            // The product shown is result.normHours from the calculator, not computed here, so the
            // line matches the arithmetic only while the calculator uses the same joints and rate.
            add(context.getString(R.string.weld_breakdown) to
                "${input.joints} × ${fmt(input.norm.hours)} = ${fmt(result.normHours)} ${context.getString(R.string.weld_person_hours)}")
            add(context.getString(R.string.weld_checked) to
                "2026-10-01; ${WeldNorms.VERSION}")
        }
        // The same rows feed both the on-screen result and the report, together with the raw input
        // values.
        return ToolCalculation(rows, calculationReport(context, this, values, rows))
    }

    /**
     * stripTrailingZeros drops trailing zeros, but it can turn 10.0 into 1E+1, so toPlainString
     * restores "10"; the decimal point becomes a comma, e.g. 1.100 gives "1,1".
     */
    private fun fmt(value: BigDecimal) = value.stripTrailingZeros().toPlainString().replace('.', ',')
}
