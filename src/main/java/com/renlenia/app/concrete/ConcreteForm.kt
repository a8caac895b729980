/*
 * Supplies the blank starting form and turns its string map into a calculator call. The mode text
 * must equal a ConcreteMode name exactly, otherwise a CalcError for the mode field is thrown
 * before any number is read.
 */
package com.renlenia.app.concrete

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import com.renlenia.app.calc.Values

object ConcreteForm {
    fun initial() = mapOf(
        "mode" to "TONNES",
        "amount" to "",
        "density" to "",
        "source" to "",
    )

    fun calculate(m: Map<String, String>): ConcreteResult {
        val values = Values(m)
        val mode = ConcreteMode.entries.firstOrNull { it.name == values.text("mode") }
            ?: throw CalcError("mode", Issue.NUMBER)
        return ConcreteCalculator.calculate(
            mode,
            values.number("amount"),
            values.number("density"),
        )
    }
}
