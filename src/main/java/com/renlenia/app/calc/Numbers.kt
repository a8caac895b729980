/*
 * Parses typed decimals and checks ranges, reporting each failure as a CalcError with the field
 * name. Text always passes through decimal first, then parse or integer narrows it. positive,
 * nonNegative and result check doubles that are already computed, and ceiling does exact
 * rounded-up division.
 */
package com.renlenia.app.calc

import java.math.BigDecimal
import java.math.RoundingMode

object Numbers {
    /**
     * Plain decimal with an optional sign and either digits with an optional fraction or a leading
     * dot, so exponents such as 1e5 are rejected.
     */
    private val numberRegex = Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")

    private fun decimal(text: String, field: String): BigDecimal {
        // A comma decimal separator is accepted, so " 12,5 " becomes 12.5.
        val trimmed = text.trim().replace(',', '.')

        if (trimmed.isEmpty()) throw CalcError(field, Issue.REQUIRED)
        if (trimmed.length > 64 || !numberRegex.matches(trimmed)) {
            throw CalcError(field, Issue.NUMBER)
        }

        return trimmed.toBigDecimalOrNull() ?: throw CalcError(field, Issue.NUMBER)
    }

    fun parse(text: String, field: String): Double {
        val value = decimal(text, field)
        val numeric = value.toDouble()

        if (!numeric.isFinite() || (numeric == 0.0 && value.signum() != 0)) {
            throw CalcError(field, Issue.RANGE)
        }

        return numeric
    }

    fun integer(text: String, field: String, allowZero: Boolean = false): Int {
        val value = try {
            decimal(text, field).intValueExact()
        } catch (e: ArithmeticException) {
            throw CalcError(field, Issue.INTEGER)
        }

        // intValueExact accepts 5.0 but throws on 5.5 or on values beyond Int. Zero passes only
        // with allowZero, and negatives never pass.
        if (value < if (allowZero) 0 else 1) throw CalcError(field, Issue.INTEGER)
        return value
    }

    fun positive(value: Double, field: String): Double {
        if (!value.isFinite() || value <= 0) throw CalcError(field, Issue.POSITIVE)
        return value
    }

    fun nonNegative(value: Double, field: String): Double {
        if (!value.isFinite() || value < 0) throw CalcError(field, Issue.NON_NEGATIVE)
        return value
    }

    fun result(value: Double, positiveExpected: Boolean = false): Double {
        if (!value.isFinite() || value < 0 || (positiveExpected && value == 0.0)) {
            throw CalcError("result", Issue.RANGE)
        }

        return value
    }

    /**
     * Rounds the quotient up, so 7/2 gives 4 and -7/2 gives -3. Division by zero or a result
     * beyond Long becomes RANGE.
     */
    fun ceiling(numerator: BigDecimal, denominator: BigDecimal): Long = try {
        numerator.divide(denominator, 0, RoundingMode.CEILING).longValueExact()
    } catch (e: ArithmeticException) {
        throw CalcError("result", Issue.RANGE)
    }
}
