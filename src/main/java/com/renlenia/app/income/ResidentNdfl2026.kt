/*
 * Computes progressive tax on a cumulative base with BigDecimal, using an ordinary or a northern
 * rate schedule, and returns the share due on a new amount given what was already taxed.
 */
package com.renlenia.app.income

import java.math.BigDecimal
import java.math.RoundingMode

object ResidentNdfl2026 {
    /**
     * Pairs of ascending upper bound and rate, where each rate applies to the slice between the
     * previous bound and this one.
     */
    private val ordinary = listOf(
        BigDecimal("2400000") to BigDecimal("0.13"),
        BigDecimal("5000000") to BigDecimal("0.15"),
        BigDecimal("20000000") to BigDecimal("0.18"),
        BigDecimal("50000000") to BigDecimal("0.20"),
    )
    private val north = listOf(BigDecimal("5000000") to BigDecimal("0.13"))

    // Tax on the current amount: cumulative tax on (prior + current) minus cumulative tax on prior alone.
    fun increment(priorBase: BigDecimal, current: BigDecimal, northern: Boolean = false): BigDecimal {
        require(priorBase >= BigDecimal.ZERO && current >= BigDecimal.ZERO)
        val total = priorBase.add(current)
        // Each cumulative value is rounded before subtracting, so the increments for successive
        // periods add up to the rounded total; for example, prior 2,300,000 plus 200,000 gives
        // 327,000 minus 299,000, which is 28,000.
        return cumulative(total, northern).subtract(cumulative(priorBase, northern))
    }

    // Progressive tax on the whole base, rounded to whole units.
    private fun cumulative(base: BigDecimal, northern: Boolean): BigDecimal {
        require(base >= BigDecimal.ZERO)
        var remaining = base
        var floor = BigDecimal.ZERO
        var result = BigDecimal.ZERO
        for ((limit, rate) in if (northern) north else ordinary) {
            if (remaining <= floor) break
            // With base 2,500,000, the first slice is 2,400,000 at 0.13 and the second is 100,000
            // at 0.15.
            val amount = remaining.min(limit).subtract(floor)
            result = result.add(amount.multiply(rate))
            floor = limit
        }
        // Any base above the last bound is taxed at 0.22, or at 0.15 on the northern schedule
        // above 5,000,000.
        if (remaining > floor) {
            val amount = remaining.subtract(floor)
            val rate = if (northern) BigDecimal("0.15") else BigDecimal("0.22")
            result = result.add(amount.multiply(rate))
        }
        return result.setScale(0, RoundingMode.HALF_UP)
    }
}
