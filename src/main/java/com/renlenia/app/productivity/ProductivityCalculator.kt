/*
 * Computes crew workload figures in four modes. ACTUAL and REQUIRED_RATE divide the volume by
 * workers, shifts and hours to give rates, while PEOPLE and SHIFTS solve for how many workers or
 * shifts a rate needs, using BigDecimal arithmetic. Each failed check throws a CalcError naming
 * the field.
 */
package com.renlenia.app.productivity

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Numbers
import java.math.BigDecimal
import java.math.MathContext

object ProductivityCalculator {
    const val VERSION = "productivity-1.0"

    /** Calculates workload metrics without dividing by zero or guessing missing resource values. */
    fun calculate(input: WorkInput): WorkResult {
        Numbers.nonNegative(input.volume, "volume")
        Numbers.positive(input.hours, "hours")
        // Hours are per shift, since they are multiplied by the shift count, so more than 24 is
        // rejected.
        if (input.hours > 24) throw CalcError("hours", Issue.HOURS)
        return when (input.mode) {
            WorkMode.ACTUAL, WorkMode.REQUIRED_RATE -> {
                val workers = input.workers.positive("workers")
                val shifts = input.shifts.positive("shifts")
                // Example: volume 120, 3 workers, 8 hours, 2 shifts gives 16 crew hours and 48
                // person-hours, so 40 per person, 20 per person-shift, 2.5 per person-hour and 0.4
                // hours per unit.
                val shiftHours = Numbers.result(input.hours * shifts, true)
                val manHours = Numbers.result(workers * shiftHours, true)
                WorkResult.Rates(
                    personHours = manHours,
                    perPersonPeriod = input.measure(input.volume / workers),
                    perPersonShift = input.measure(input.volume / workers / shifts),
                    perPersonHour = input.measure(input.volume / manHours),
                    crewPerHour = input.measure(input.volume / shiftHours),
                    crewPerShift = input.measure(input.volume / shifts),
                    hoursPerUnit = if (input.volume == 0.0) null else Numbers.result(manHours / input.volume, true),
                )
            }
            WorkMode.PEOPLE, WorkMode.SHIFTS -> {
                val rate = input.rate.positive("rate")
                // With HOURS_PER_OUTPUT the demand is total work hours (volume × rate); with
                // OUTPUT_PER_HOUR it stays in output units and the rate instead scales each
                // resource's hours.
                val demand = if (input.rateUnit == WorkRateUnit.HOURS_PER_OUTPUT) input.volume.bd() * rate.bd() else input.volume.bd()
                val timePerResource = input.hours.bd() * (if (input.rateUnit == WorkRateUnit.OUTPUT_PER_HOUR) rate.bd() else BigDecimal.ONE)
                // PEOPLE divides by shifts to yield workers; SHIFTS divides by workers to yield
                // shifts.
                val denominator = timePerResource * if (input.mode == WorkMode.PEOPLE) input.shifts.positive("shifts").bd() else BigDecimal.valueOf(input.workers.positive("workers").toLong())
                val resource = demand.divide(denominator, mc)
                val result = Numbers.result(resource.toDouble(), input.volume > 0)
                // The whole count comes from Numbers.ceiling on the BigDecimal values, not from
                // the rounded double.
                val resourceCount = Numbers.ceiling(demand, denominator)
                if (resourceCount > 9_007_199_254_740_991L) throw CalcError("result", Issue.RANGE)
                if (input.mode == WorkMode.PEOPLE) {
                    // Capacity is converted back to output units: volume 100, rate 5 per hour, 8
                    // hours and 2 shifts give denominator 80 and 1.25 workers; a count of 2 means
                    // capacity 160 and spare 60.
                    val capacity = (BigDecimal.valueOf(resourceCount) *
                        denominator).divide(if (input.rateUnit == WorkRateUnit.HOURS_PER_OUTPUT) rate.bd() else BigDecimal.ONE, mc)
                    WorkResult.People(
                        result,
                        resourceCount,
                        Numbers.result(capacity.toDouble(), input.volume > 0),
                        Numbers.result((capacity - input.volume.bd()).max(BigDecimal.ZERO).toDouble()),
                    )
                } else {
                    // This is the used fraction of the last shift: 2.5 shifts with a count of 3
                    // leaves 0.5, which at 8 hours is 4 hours.
                    val remainingAfterFull = if (resourceCount == 0L) BigDecimal.ZERO else resource - BigDecimal.valueOf(resourceCount - 1)
                    val remaining = (remainingAfterFull * input.hours.bd()).max(BigDecimal.ZERO).toDouble()
                    WorkResult.Shifts(
                        result,
                        resourceCount,
                        Numbers.result(input.hours * result, input.volume > 0),
                        Numbers.result(remaining, input.volume > 0),
                    )
                }
            }
        }
    }

    /**
     * With 34 significant digits, non-terminating divisions round instead of throwing.
     */
    private val mc = MathContext.DECIMAL128
    private fun Double.bd(): BigDecimal = BigDecimal.valueOf(this)
    private fun WorkInput.measure(value: Double): Double = Numbers.result(value, volume > 0)
    /**
     * Null or non-positive counts raise Issue.INTEGER, while a null Double below raises
     * Issue.REQUIRED.
     */
    private fun Int?.positive(key: String): Int = if (this == null || this <= 0) throw CalcError(key, Issue.INTEGER) else this
    private fun Double?.positive(key: String): Double = this?.let { Numbers.positive(it, key) } ?: throw CalcError(key, Issue.REQUIRED)
}
