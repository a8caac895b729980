/*
 * Defines the income tool that the shared toolkit shows as a form, and turns its string values
 * into a labelled money report. The saved tax mode and rate type decide which fields and
 * collapsible sections appear, and what their labels say. When the user switches either choice,
 * change clears the amounts whose meaning depends on it, and the field list is then rebuilt from
 * the updated map. On evaluate, IncomeForm parses the map, IncomeCalculator computes the result,
 * and each figure becomes a label/value row in a fixed order. The same rows also feed the saved
 * calculation report.
 */
package com.renlenia.app.income

import android.content.Context
import com.renlenia.app.R
import com.renlenia.app.toolkit.ToolCalculation
import com.renlenia.app.toolkit.ToolDefinition
import com.renlenia.app.toolkit.ToolField
import com.renlenia.app.toolkit.ToolFieldSection
import com.renlenia.app.toolkit.calculationReport
import com.renlenia.app.toolkit.formatNumber
import java.math.BigDecimal
import java.math.RoundingMode

object IncomeTool : ToolDefinition {
    override val id = "income"

    override val version = "income-2.0"
    override val title = R.string.income_title
    override val introduction = R.string.income2_intro
    override val explanation = R.string.income2_explanation
    override val method = R.string.income2_method
    override val sourcesChecked = R.string.income2_sources_checked
    override val sources = listOf(
        R.string.income_fns_title to R.string.income_fns_url,
        R.string.income_fns_memo_title to R.string.income_fns_memo_url,
        R.string.income_fns_round_title to R.string.income_fns_round_url,
    )

    /**
     * Saves tagged "income-1.0" also open, but restoreInputs ignores savedVersion and hands every
     * stored value to IncomeForm.restore.
     */
    override fun canOpen(savedVersion: String) = savedVersion == version || savedVersion == "income-1.0"

    override fun restoreInputs(savedVersion: String, inputs: Map<String, String>) =
        IncomeForm.restore(inputs)

    override fun initial() = IncomeForm.initial()

    override fun change(values: Map<String, String>, key: String, value: String): Map<String, String> {
        val updated = super.change(values, key, value).toMutableMap()
        // The rate is cleared only on a real change, because its label switches between hourly,
        // per-shift and monthly amounts; picking the already selected type keeps it.
        if (key == "type" && value != values[key]) updated["rate"] = ""
        // Switching tax mode changes whether rate and bonus are read as net or gross, so those
        // amounts are reset; northGross is zeroed because only RESIDENT_2026 shows it.
        if (key == "taxMode" && value != values[key]) {
            updated["rate"] = ""
            updated["bonus"] = "0"
            updated["northGross"] = "0"
        }
        return updated
    }

    override fun fields(values: Map<String, String>): List<ToolField> {
        val result = mutableListOf<ToolField>()
        val mode = IncomeForm.mode(values)

        result += ToolField.Choice(
            "taxMode",
            R.string.income_amount_basis,
            buildList {
                add("NET" to R.string.income_mode_net)
                add("RESIDENT_2026" to R.string.income_mode_gross)
                // The legacy mode is listed only while the form is already in it, so old saves
                // keep their choice, but once the user leaves it cannot be picked again.
                if (mode == IncomeTaxMode.LEGACY_GROSS) add("LEGACY_GROSS" to R.string.income_mode_legacy)
            },
        )
        result += ToolField.Choice(
            "type",
            R.string.income_rate_type,
            listOf("HOUR" to R.string.income_hour, "SHIFT" to R.string.income_shift, "MONTH" to R.string.income_month),
        )
        // A missing or unknown type falls back to the hourly label.
        result += ToolField.Number(
            "rate",
            when (values["type"]) {
                "MONTH" -> R.string.income_month_rate
                "SHIFT" -> R.string.income_shift_rate
                else -> R.string.income_hour_rate
            },
        )
        // Monthly hours are asked for only when the rate is monthly.
        if (values["type"] == "MONTH") result += ToolField.Number("monthHours", R.string.income_month_hours, R.string.income_month_hint)
        result += ToolField.Number("rotation", R.string.income_rotation, R.string.income_rotation_hint)

        result += ToolField.Number("workDays", R.string.income_work_days)
        result += ToolField.Number("hours", R.string.income_hours)
        result += ToolField.Number("rest", R.string.income_rest, R.string.income_rest_hint)
        // The prior base and northern fields are offered only for RESIDENT_2026.
        if (mode == IncomeTaxMode.RESIDENT_2026) {
            result += ToolField.Number("priorBase", R.string.income_prior_base, R.string.income_prior_base_hint)
            result += ToolField.Number("northGross", R.string.income_north_gross, R.string.income_north_hint)
            result += ToolField.Number("priorNorthBase", R.string.income_prior_north, R.string.income_prior_north_hint)
        }
        result += ToolField.Number("perDiem", if (mode == IncomeTaxMode.LEGACY_GROSS) R.string.income_per_diem else R.string.income_per_diem_net)
        result += ToolField.Number("paidDays", R.string.income_paid_days, R.string.income_paid_hint)
        result += ToolField.Number("travelPaid", if (mode == IncomeTaxMode.LEGACY_GROSS) R.string.income_travel_paid else R.string.income_travel_paid_net)
        result += ToolField.Number("travelCost", R.string.income_travel_cost)
        result += ToolField.Number(
            "bonus",
            when (mode) {
                IncomeTaxMode.NET -> R.string.income_bonus_net
                IncomeTaxMode.RESIDENT_2026 -> R.string.income_bonus_gross
                IncomeTaxMode.LEGACY_GROSS -> R.string.income_bonus
            },
        )

        // The unofficial income and budget fields are hidden in legacy mode, and the matching
        // sections below use the same condition.
        if (mode != IncomeTaxMode.LEGACY_GROSS) {
            result += ToolField.Number("unofficialNet", R.string.income_unofficial_net, R.string.income_unofficial_hint)
            result += ToolField.Number(
                "mandatoryExpenses",
                R.string.income_expenses,
                R.string.income_expenses_hint,
            )
            result += ToolField.Number("savingsGoal", R.string.income_savings, R.string.income_savings_hint)
        }
        result += ToolField.Text("source", R.string.income_source, R.string.income_source_hint)
        return result
    }

    /**
     * Each section names the field keys it groups, and they must match the keys that fields() adds
     * for the same mode.
     */
    override fun optionalSections(values: Map<String, String>): List<ToolFieldSection> {
        val result = mutableListOf<ToolFieldSection>()
        if (IncomeForm.mode(values) == IncomeTaxMode.RESIDENT_2026) {
            result += ToolFieldSection(R.string.income_north_section, setOf("northGross", "priorNorthBase"))
        }
        result += ToolFieldSection(
            R.string.income_additions_section,
            setOf("perDiem", "paidDays", "travelPaid", "travelCost", "bonus"),
            R.string.income_additions_hint,
        )
        if (IncomeForm.mode(values) != IncomeTaxMode.LEGACY_GROSS) {
            result += ToolFieldSection(R.string.income_unofficial_section, setOf("unofficialNet"), R.string.income_unofficial_hint)
            result += ToolFieldSection(R.string.income_budget_section, setOf("mandatoryExpenses", "savingsGoal"))
        }
        result += ToolFieldSection(R.string.income_note_section, setOf("source"))
        return result
    }

    /**
     * Rows are appended in display order, and optional rows appear only when the calculator filled
     * the value they need.
     */
    override fun evaluate(context: Context, values: Map<String, String>): ToolCalculation {
        val input = IncomeForm.input(values)
        val result = IncomeCalculator.calculate(input)
        val rows = mutableListOf<Pair<String, String>>()
        fun addMoney(label: Int, amount: BigDecimal) { rows += context.getString(label) to money(amount) }

        result.dailyBudget?.let { addMoney(R.string.income_daily_budget, it) }
        result.officialNet?.let { addMoney(R.string.income_official_net, it) }
        // The unofficial rows need a positive unofficial amount and a computed official net, and
        // in that case officialDailyBudget must be present or requireNotNull throws.
        if (input.unofficialNet.signum() > 0 && result.officialNet != null) {
            addMoney(R.string.income_unofficial_net, input.unofficialNet)
            addMoney(R.string.income_official_budget, requireNotNull(result.officialDailyBudget))
        }
        // The labels depend on whether an official net was computed: "wage" and "receipts" without
        // it, base and net wording with it.
        addMoney(if (result.officialNet == null) R.string.income_wage else R.string.income_base_wage, result.wage)
        result.tax?.let { addMoney(R.string.income_tax, it) }
        // In NET mode the tax row holds a text note instead of an amount, because the entered
        // figures already exclude tax.
        if (input.taxMode == IncomeTaxMode.NET) rows += context.getString(R.string.income_tax) to context.getString(R.string.income_tax_already_included)
        addMoney(R.string.income_allowance, result.allowance)
        addMoney(if (result.officialNet == null) R.string.income_receipts else R.string.income_net_receipts, result.receipts)
        addMoney(if (result.officialNet == null) R.string.income_balance else R.string.income_net_balance, result.balance)
        if (result.dailyBudget != null) {
            addMoney(R.string.income_savings, input.savingsGoal)
            // When a daily budget exists, savingsGap must be non-null, and it is shown only when
            // it is positive.
            if (requireNotNull(result.savingsGap).signum() > 0) addMoney(R.string.income_savings_gap, result.savingsGap)
        }
        addMoney(R.string.income_per_day, result.perWorkDay)
        addMoney(R.string.income_per_hour, result.perHour)
        addMoney(R.string.income_per30, result.per30Days)
        rows += context.getString(R.string.income_cycle) to result.cycleDays.toString()
        // Hours are converted to Double, because formatNumber works on doubles rather than on
        // money formatting.
        rows += context.getString(R.string.income_total_hours) to formatNumber(result.hours.toDouble())
        rows += context.getString(R.string.income_status) to context.getString(
            when (input.taxMode) {
                IncomeTaxMode.NET -> R.string.income_net_status
                IncomeTaxMode.RESIDENT_2026 -> R.string.income_gross_status
                IncomeTaxMode.LEGACY_GROSS -> R.string.income_pre_tax
            },
        )
        return ToolCalculation(rows, calculationReport(context, this, values, rows))
    }

    /**
     * Rounds half-up to two decimals and uses a comma separator with no grouping; for example
     * 1234.565 becomes "1234,57" and -1.005 becomes "-1,01".
     */
    private fun money(amount: BigDecimal) =
        amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',')
}
