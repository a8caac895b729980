/*
 * A sealed set of three result shapes: People, Shifts and Rates. A `when` over a WorkResult can
 * therefore list all three and need no else branch.
 */
package com.renlenia.app.productivity

sealed interface WorkResult {
    data class People(val exact: Double, val rounded: Long, val capacity: Double, val surplus: Double) : WorkResult
    data class Shifts(
        val exact: Double,
        val rounded: Long,
        val workHours: Double,
        val lastShiftHours: Double,
    ) : WorkResult
    /**
     * Rates is the only shape with a nullable field, hoursPerUnit, so callers must handle its
     * absence.
     */
    data class Rates(
        val personHours: Double,
        val perPersonPeriod: Double,
        val perPersonShift: Double,
        val perPersonHour: Double,
        val crewPerHour: Double,
        val crewPerShift: Double,
        val hoursPerUnit: Double?,
    ) : WorkResult
}
