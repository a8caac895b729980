/*
 * Holds a non-negative low–high range with an upper flag: scaling keeps the flag and adding
 * combines flags with OR.
 */
package com.renlenia.app.bom

data class Band(val low: Double, val high: Double = low, val upper: Boolean = false) {
    init {
        require(low.isFinite() && high.isFinite() && low >= 0 && high >= low) { "Недопустимый результат или переполнение" }
    }
    /**
     * A negative or non-finite k makes the result fail the init check.
     */
    operator fun times(k: Double) = Band(low * k, high * k, upper)
    operator fun plus(b: Band) = Band(low + b.low, high + b.high, upper || b.upper)
    fun dividedBy(b: Band): Band {
        require(b.low > 0 && !b.upper) { "Обратный расчёт по верхней границе запрещён" }
        // Opposite ends are paired to keep the widest range, e.g. [2,4] divided by [1,2] gives
        // [2/2, 4/1] = [1,4].
        return Band(low / b.high, high / b.low, upper)
    }
}
