/*
 * Checks raw hours input, drops one trailing separator and then normalises it through
 * TimesheetRules.cell.
 */
package com.renlenia.app.timesheet

object TimesheetCellInput {
    fun canonical(raw: String): String {
        // The limit applies to the untrimmed input.
        require(raw.length <= 8) { "Часы: не более двух знаков после запятой" }
        // A single trailing separator is dropped, e.g. "8," becomes "8"
        val candidate = raw.trim().let { if (it.endsWith(',') || it.endsWith('.')) it.dropLast(1) else it }
        // For example, "," trims to blank and throws, but an all-blank input passes on.
        if (raw.isNotBlank() && candidate.isBlank()) {
            throw IllegalArgumentException("Часы: введите число, например 8 или 10,5")
        }
        return TimesheetRules.cell(candidate)
    }
}
