/*
 * Represents one month's timesheet, with hours stored as text keyed by "person/day". Lookups and
 * the per-person and per-day totals all read that map. put returns a copy with one normalised cell
 * replaced or removed.
 */
package com.renlenia.app.timesheet

import java.math.BigDecimal

data class Timesheet(
    val id: String,
    val title: String,
    val year: Int,
    val month: Int,
    val people: List<TimesheetPerson>,
    val hours: Map<String, String> = emptyMap()
) {
    val days: Int get() = TimesheetRules.days(year, month)
    fun key(person: String, day: Int) = "$person/$day"
    fun value(person: String, day: Int): String = hours[key(person, day)].orEmpty()
    /**
     * Matches on the key text before the first slash; text that does not parse counts as zero.
     */
    fun total(person: String): BigDecimal = hours
        .filterKeys { it.substringBefore('/') == person }
        .values
        .fold(BigDecimal.ZERO) { sum, text -> sum + (text.toBigDecimalOrNull() ?: BigDecimal.ZERO) }
    fun dayTotal(day: Int): BigDecimal = people.fold(BigDecimal.ZERO) { sum, person ->
        sum + (value(person.id, day).takeIf(String::isNotBlank)?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    }
    fun put(person: String, day: Int, text: String): Timesheet {
        // Unknown people and days outside 1..days throw IllegalArgumentException.
        require(people.any { it.id == person } && day in 1..days) { "Ячейка отсутствует в табеле" }
        val next = hours.toMutableMap()
        val value = TimesheetRules.cell(text).takeIf(String::isNotBlank)
        val k = key(person, day)
        // A blank normalised value deletes the key, so put never stores empty cells.
        if (value == null) next.remove(k) else next[k] = value
        return copy(hours = next)
    }
}
