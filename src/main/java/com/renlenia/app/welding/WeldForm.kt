/*
 * Turns the raw string fields of the weld form into a WeldInput. initial supplies the default
 * field values. input parses them through the helpers, each of which throws a CalcError naming the
 * field. In LINE quantity, input also derives joints and pieces through WeldCalculator.joints.
 */
package com.renlenia.app.welding

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import java.math.BigDecimal

object WeldForm {
    fun initial(): Map<String, String> = mapOf(
        "mode" to WeldMode.DAYS.name,
        "diameter" to "108",
        "wall" to "6",
        "orientation" to "HORIZONTAL",
        "quantity" to "LINE",
        "length" to "2300",
        "stock" to "6",
        "ends" to "0",
        "joints" to "383",
        "hours" to "8",
        "reserve" to "0",
        "welders" to "2",
        "stations" to "2",
        "fronts" to "2",
        "deadline" to "10",
        "scope" to "false",
    )

    private fun decimal(values: Map<String, String?>, key: String): BigDecimal {
        // Accepts a comma as the decimal mark and allows an optional plus, digits and a fraction
        // such as "1,5" or ".5". It allows no minus or exponent, so "-3" or "1e3" fail as NUMBER.
        val source = values[key].orEmpty().trim().replace(',', '.')
        if (source.isEmpty()) {
            throw CalcError(key, Issue.REQUIRED)
        }
        if (source.length > 64 || !Regex("[+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)").matches(source)) {
            throw CalcError(key, Issue.NUMBER)
        }
        return source.toBigDecimalOrNull() ?: throw CalcError(key, Issue.NUMBER)
    }

    /**
     * Whole values such as "6.0" pass, while "6.5" or values beyond Int range become an INTEGER
     * issue.
     */
    private fun integer(values: Map<String, String?>, key: String): Int = try {
        decimal(values, key).intValueExact()
    } catch (_: ArithmeticException) {
        throw CalcError(key, Issue.INTEGER)
    }

    /**
     * A missing key or any value outside allowed is reported as a NUMBER issue.
     */
    private fun option(values: Map<String, String?>, key: String, allowed: Set<String>): String =
        values[key]?.takeIf { it in allowed } ?: throw CalcError(key, Issue.NUMBER)

    fun input(values: Map<String, String?>): WeldInput {
        val mode = WeldMode.valueOf(option(values, "mode", setOf("DAYS", "PEOPLE")))
        val vertical = option(values, "orientation", setOf("HORIZONTAL", "VERTICAL")) == "VERTICAL"
        val norm = WeldNorms.find(decimal(values, "diameter"), integer(values, "wall"), vertical)
        // A line length yields both the joint count and the piece count; a manual joint count has no piece count.
        val derived = if (option(values, "quantity", setOf("LINE", "JOINTS")) == "LINE") {
            WeldCalculator.joints(decimal(values, "length"), decimal(values, "stock"), integer(values, "ends"))
        } else {
            null
        }
        // welders and deadline are read only in the mode that uses them, so the other field may be
        // empty. The joints field is read only when no line length was given. The scope check runs
        // after construction, so field errors are reported before it.
        return WeldInput(
            norm,
            derived?.first ?: integer(values, "joints"),
            decimal(values, "hours"),
            decimal(values, "reserve"),
            mode,
            if (mode == WeldMode.DAYS) integer(values, "welders") else 0,
            integer(values, "stations"),
            integer(values, "fronts"),
            if (mode == WeldMode.PEOPLE) integer(values, "deadline") else 0,
            derived?.second,
        ).also {
            // The scope must be confirmed before a result is given.
            if (values["scope"] != "true") throw CalcError("scope", Issue.WELD_SCOPE)
        }
    }
}
