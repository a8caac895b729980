/*
 * Turns one income scenario into pay, net and per-day figures, or throws CalcError keyed by the
 * field that failed. calculate first checks the day counts, hours and every amount, then prices
 * the work days by rate type and adds per diem, bonus and travel pay. The tax mode decides the
 * gross: LEGACY_GROSS leaves gross null, which also drops unofficial net and blanks every result
 * that depends on gross. Every divisor is bounded away from zero by the checks above it.
 */
package com.renlenia.app.income

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import java.math.BigDecimal
import java.math.MathContext

object IncomeCalculator {
    const val VERSION = "income-2.0"
    private val mc = MathContext.DECIMAL128

    /**
     * Rejects negative amounts and amounts above one trillion.
     */
    private fun BigDecimal.checkAmountRange(k: String) {
        if (this < BigDecimal.ZERO || this > BigDecimal("1000000000000")) throw CalcError(k, Issue.RANGE)
    }

    fun calculate(i: IncomeInput): IncomeResult {
        // Rotation must hold at least one day, so days is at least 1 in every later division.
        if (i.rotationDays !in 1..3660) throw CalcError("rotation", Issue.RANGE)
        if (i.restDays !in 0..3660) throw CalcError("rest", Issue.RANGE)
        // Work days can't exceed the rotation length, so a five-day rotation with six work days
        // fails.
        if (i.workDays !in 1..i.rotationDays) throw CalcError("workDays", Issue.INCOME_DAYS)
        if (i.shiftHours <= BigDecimal.ZERO || i.shiftHours > BigDecimal(24)) throw CalcError("hours", Issue.HOURS)
        // Monthly hours are checked only for MONTH, because only that rate divides by them.
        if (i.type == IncomeRate.MONTH && (i.monthHours <= BigDecimal.ZERO || i.monthHours > BigDecimal(744))) throw CalcError("monthHours", Issue.INCOME_MONTH)
        val days = i.rotationDays + i.restDays
        // Paid per-diem days may span rest days as well, for example up to 40 for a 30+10
        // rotation.
        if (i.paidDays !in 0..days) throw CalcError("paidDays", Issue.INCOME_DAYS)
        listOf("rate" to i.rate, "perDiem" to i.perDiem, "travelPaid" to i.travelPaid, "travelCost" to i.travelCost, "bonus" to i.bonus, "unofficialNet" to i.unofficialNet, "mandatoryExpenses" to i.mandatoryExpenses, "savingsGoal" to i.savingsGoal).forEach { (k, v) -> v.checkAmountRange(k) }
        // The prior-base and northern fields are checked only in RESIDENT_2026, the one mode that
        // reads them.
        if (i.taxMode == IncomeTaxMode.RESIDENT_2026) {
            if (i.taxYear != 2026) throw CalcError("taxYear", Issue.RANGE)
            i.priorBase.checkAmountRange("priorBase")
            i.northGross.checkAmountRange("northGross")
            i.priorNorthBase.checkAmountRange("priorNorthBase")
        }
        val hours = i.shiftHours * BigDecimal(i.workDays)
        val base = when (i.type) {
            IncomeRate.HOUR -> i.rate * hours
            IncomeRate.SHIFT -> i.rate * BigDecimal(i.workDays)
            // The monthly rate is scaled by hours worked over monthHours: 100000 × (15 × 12) / 180
            // gives 100000.
            IncomeRate.MONTH -> (i.rate * hours).divide(i.monthHours, mc)
        }
        val perDiem = i.perDiem * BigDecimal(i.paidDays)
        val resident = if (i.taxMode == IncomeTaxMode.RESIDENT_2026) {
            // The resident amount is two ResidentNdfl2026.increment results, one for base plus
            // bonus and one for the northern income (flagged true), each counted on top of its own
            // prior base.
            ResidentNdfl2026.increment(i.priorBase, base + i.bonus) + ResidentNdfl2026.increment(i.priorNorthBase, i.northGross, true)
        } else null
        val gross = when (i.taxMode) { IncomeTaxMode.LEGACY_GROSS -> null; IncomeTaxMode.NET -> base + i.bonus; IncomeTaxMode.RESIDENT_2026 -> base + i.bonus + i.northGross - requireNotNull(resident) }
        // Official income only; unofficial net is added on top when a net amount is known
        val cash = (gross ?: (base + i.bonus)) + perDiem + i.travelPaid
        // Unofficial net joins money only when gross is known, that is, outside LEGACY_GROSS.
        val money = cash + (if (gross != null) i.unofficialNet else BigDecimal.ZERO)
        val net = money - i.travelCost - i.mandatoryExpenses
        val afterGoal = net - i.savingsGoal
        val perWork = net.divide(BigDecimal(i.workDays), mc)
        val perHour = net.divide(hours, mc)
        // Net is scaled to a 30-day period over rotation plus rest: 60000 over 45 days gives
        // 40000.
        val per30 = (net * BigDecimal(30)).divide(BigDecimal(days), mc)
        val perCalendar = gross?.let { afterGoal.divide(BigDecimal(days), mc) }
        // Cash net leaves out unofficial net, unlike net.
        val cashNet = gross?.let { cash - i.travelCost - i.mandatoryExpenses - i.savingsGoal }
        val cashDay = gross?.let { cashNet!!.divide(BigDecimal(days), mc) }
        // Shortfall is zero once net reaches the goal, for example goal 50000 and net 42000 leave
        // 8000.
        val shortfall = gross?.let { (i.savingsGoal - net).max(BigDecimal.ZERO) }
        return IncomeResult(hours, days, base, perDiem, money, net, perWork, perHour, per30, resident, gross, perCalendar, cashDay, shortfall)
    }
}
