/*
 * Checks a weld job's inputs and turns them into labour hours, crew size and duration. joints
 * derives the joint count from a line length cut into stock lengths, and the form uses it before
 * calculate runs. calculate checks every input range and scales the norm's per-joint hours by the
 * reserve. It then either sizes the crew for a deadline (PEOPLE) or takes the given welders
 * (DAYS), and works out rounds and days from the active crew.
 */
package com.renlenia.app.welding

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import java.math.BigDecimal
import java.math.RoundingMode

object WeldCalculator {
    const val VERSION = "welding-1.0/NT34-2024-verified-2026-10-01/v1"
    private fun bad(field: String): Nothing = throw CalcError(field, Issue.RANGE)

    private fun ceil(value: BigDecimal, divisor: BigDecimal): Int =
        value.divide(divisor, 0, RoundingMode.CEILING).intValueExact()

    private fun floor(value: BigDecimal, divisor: BigDecimal): Int =
        value.divide(divisor, 0, RoundingMode.FLOOR).intValueExact()

    /**
     * Returns the joint count and the piece count for a line of the given length cut from stock lengths,
     * with [ends] extra joints at the line ends.
     */
    fun joints(length: BigDecimal, stock: BigDecimal, ends: Int): Pair<Int, Int> {
        if (length <= BigDecimal.ZERO || length > BigDecimal.valueOf(100_000_000)) {
            bad("length")
        }
        if (stock < BigDecimal("0.01") || stock > BigDecimal.valueOf(1000)) {
            bad("stock")
        }
        if (ends !in 0..2) {
            bad("ends")
        }
        // Example: length 2300 and stock 6 give 383.33, rounded up to 384 pieces, so with ends 0
        // the joint count is 384 - 1 + 0 = 383.
        val pieces = length.divide(stock, 0, RoundingMode.CEILING)
        if (pieces > BigDecimal(10_000_000)) {
            bad("length")
        }
        val value = pieces.intValueExact() - 1 + ends
        if (value > 10_000_000) {
            bad("length")
        }
        return value to pieces.intValueExact()
    }

    fun calculate(input: WeldInput): WeldResult {
        if (input.norm !in WeldNorms.rows) {
            bad("norm")
        }
        if (input.joints !in 0..10_000_000) {
            bad("joints")
        }
        if (input.hoursPerDay < BigDecimal("0.1") || input.hoursPerDay > BigDecimal(24)) {
            throw CalcError("hours", Issue.HOURS)
        }
        if (input.reservePercent < BigDecimal.ZERO || input.reservePercent > BigDecimal(200)) {
            bad("reserve")
        }
        if (input.stations !in 1..10_000) {
            bad("stations")
        }
        if (input.fronts !in 1..10_000) {
            bad("fronts")
        }
        if (input.mode == WeldMode.DAYS && input.welders !in 1..10_000) {
            bad("welders")
        }
        if (input.mode == WeldMode.PEOPLE && input.deadline !in 1..10_000) {
            bad("deadline")
        }

        // Reserve percent as a factor, e.g. 15 -> 1.15.
        val reserveFactor = BigDecimal.ONE + input.reservePercent.movePointLeft(2)
        fun hours(count: Int): BigDecimal = input.norm.hours * BigDecimal(count) * reserveFactor
        val limit = minOf(input.stations, input.fronts)
        // In PEOPLE mode, this is the number of whole joints one welder finishes before the
        // deadline. For example, 8 h/day over 10 days at 2 h per joint gives floor(80 / 2) = 40.
        val singleCovered = if (input.mode == WeldMode.PEOPLE) {
            floor(input.hoursPerDay * BigDecimal(input.deadline), hours(1))
        } else {
            null
        }
        // Welders needed to meet the deadline: 383 joints at 40 each gives ceil(9.575) = 10. It is
        // null when one welder cannot finish even one joint.
        val required = when {
            input.mode == WeldMode.DAYS -> null
            input.joints == 0 -> 0
            singleCovered == 0 -> null
            else -> ceil(BigDecimal(input.joints), BigDecimal(singleCovered!!))
        }
        val feasible = input.mode == WeldMode.DAYS || (required != null && required <= limit)
        // The active crew is capped by joints, stations and fronts. When there is no required
        // count, the cap falls back to limit.
        val active = if (input.joints == 0) {
            0
        } else {
            minOf(
                input.joints,
                input.stations,
                input.fronts,
                if (input.mode == WeldMode.DAYS) input.welders else required ?: limit,
            )
        }
        // Integer ceiling division: 383 joints over 2 active welders gives 192 rounds. At 2 h
        // each, that is 384 h, which over 8 h/day gives 48 days.
        val rounds = if (active == 0) 0 else (input.joints + active - 1) / active
        val days = ceil(hours(rounds), input.hoursPerDay)
        val perDay = floor(input.hoursPerDay, hours(1))
        // The last value is the number of joints the capped crew covers by the deadline. It is
        // computed in Long so that singleCovered times limit cannot overflow Int.
        return WeldResult(
            input.norm.hours * BigDecimal(input.joints),
            hours(input.joints),
            hours(1),
            active,
            required,
            feasible,
            hours(rounds),
            days,
            input.norm.hours * BigDecimal(rounds),
            minOf(input.joints, active * perDay),
            rounds,
            singleCovered?.let { minOf(input.joints.toLong(), it.toLong() * limit).toInt() },
        )
    }
}
