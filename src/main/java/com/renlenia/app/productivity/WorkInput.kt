/*
 * Holds the parsed form values; workers, shifts and rate may be absent.
 */
package com.renlenia.app.productivity

data class WorkInput(
    val mode: WorkMode, val volume: Double, val workers: Int?,
    val hours: Double, val shifts: Double?,
    val rate: Double? = null,
    val rateUnit: WorkRateUnit = WorkRateUnit.OUTPUT_PER_HOUR
)
