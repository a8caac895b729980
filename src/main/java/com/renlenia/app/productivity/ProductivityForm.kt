/*
 * Connects the productivity form's string fields to the calculator: initial supplies blank
 * defaults, and input parses them into a WorkInput.
 */
package com.renlenia.app.productivity

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Values

object ProductivityForm {
    fun initial(): Map<String, String> = mapOf(
        "mode" to "ACTUAL",
        "unit" to "м²",
        "volume" to "",
        "workers" to "",
        "hours" to "",
        "shifts" to "",
        "rate" to "",
        "rateUnit" to "OUTPUT_PER_HOUR",
        "source" to "",
    )

    fun input(data: Map<String, String>): WorkInput {
        val v = Values(data)
        if (v.text("unit").trim().isEmpty()) throw CalcError("unit", Issue.REQUIRED)
        // An unknown mode or rate unit name is reported as Issue.NUMBER.
        val mode = WorkMode.entries.firstOrNull { it.name == v.text("mode") } ?: throw CalcError("mode", Issue.NUMBER)
        val rateUnit = WorkRateUnit.entries.firstOrNull { it.name == v.text("rateUnit") } ?: throw CalcError("rateUnit", Issue.NUMBER)
        // Each mode skips the field it solves for: PEOPLE reads no workers, SHIFTS reads no
        // shifts, and only PEOPLE and SHIFTS read a rate.
        return WorkInput(
            mode,
            v.number("volume"),
            if (mode != WorkMode.PEOPLE) v.integer("workers") else null,
            v.number("hours"),
            if (mode != WorkMode.SHIFTS) v.number("shifts") else null,
            if (mode == WorkMode.PEOPLE || mode == WorkMode.SHIFTS) v.number("rate") else null,
            rateUnit,
        )
    }
}
