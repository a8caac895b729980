/*
 * Turns saved form text into an IncomeInput, filling absent keys from initial() and parsing
 * amounts as exact decimals. mode reads the tax mode, and both restore and input depend on it.
 * input then reads the rate type, integers and decimals. Fields the chosen rate type or tax mode
 * doesn't use get neutral constants, so they never need valid text.
 */
package com.renlenia.app.income

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import com.renlenia.app.calc.Values
import java.math.BigDecimal

object IncomeForm {
    fun initial() = mapOf("type" to "HOUR", "rate" to "", "workDays" to "", "hours" to "", "monthHours" to "", "rotation" to "", "rest" to "", "perDiem" to "0", "paidDays" to "0", "travelPaid" to "0", "travelCost" to "0", "bonus" to "0", "source" to "", "taxMode" to "NET", "priorBase" to "", "northGross" to "0", "priorNorthBase" to "0", "unofficialNet" to "0", "mandatoryExpenses" to "0", "savingsGoal" to "0", "taxYear" to "2026")
    /**
     * A missing taxMode counts as LEGACY_GROSS, not the NET that initial() offers, and an unknown
     * name throws.
     */
    fun mode(m: Map<String, String>): IncomeTaxMode = IncomeTaxMode.entries.firstOrNull { it.name == (m["taxMode"] ?: IncomeTaxMode.LEGACY_GROSS.name) } ?: throw CalcError("taxMode", Issue.NUMBER)
    /**
     * Saved entries override defaults, and taxMode is rewritten with the resolved name, so an
     * older save without it restores as LEGACY_GROSS.
     */
    fun restore(saved: Map<String, String>): Map<String, String> = initial() + saved + ("taxMode" to mode(saved).name)
    // Validates the field first, then reads it as an exact decimal
    private fun d(m: Map<String, String>, k: String): BigDecimal {
        Numbers.parse(m[k].orEmpty(), k)
        // A comma is accepted as the decimal separator, so "12,5" reads as 12.5.
        return BigDecimal(m[k]!!.trim().replace(',', '.'))
    }
    fun input(saved: Map<String, String>): IncomeInput {
        // The mode is taken from saved before defaults are merged, so the LEGACY_GROSS fallback
        // applies rather than initial()'s NET.
        val mode = mode(saved); val m = initial() + saved; val resident = mode == IncomeTaxMode.RESIDENT_2026
        val v = Values(m)
        val type = IncomeRate.entries.firstOrNull { it.name == v.text("type") } ?: throw CalcError("type", Issue.NUMBER)
        // Outside MONTH, monthHours is ONE. Outside RESIDENT_2026, the resident amounts are zero
        // and taxYear is 2026, so the calculator's checks on those fields pass.
        return IncomeInput(type, d(m,"rate"), v.integer("workDays"), d(m,"hours"), if (type == IncomeRate.MONTH) d(m,"monthHours") else BigDecimal.ONE, v.integer("rotation"), v.integer("rest", true), d(m,"perDiem"), v.integer("paidDays", true), d(m,"travelPaid"), d(m,"travelCost"), d(m,"bonus"), mode, if (resident) d(m,"priorBase") else BigDecimal.ZERO, if (resident) d(m,"northGross") else BigDecimal.ZERO, if (resident) d(m,"priorNorthBase") else BigDecimal.ZERO, d(m,"unofficialNet"), d(m,"mandatoryExpenses"), d(m,"savingsGoal"), if (resident) v.integer("taxYear") else 2026)
    }
}
