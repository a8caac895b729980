/*
 * Checks the number readers every calculator uses. Bad input raises CalcError, and issue pulls out
 * its Issue code so each rejection can be told apart.
 */
package com.renlenia.app.calc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NumbersTest {
    private fun issue(block: () -> Unit) = assertThrows(CalcError::class.java) { block() }.issue

    @Test
    fun parsesPlainDecimalsWithCommaAndRejectsTheRest() {
        // Spaces around the value are trimmed and a decimal comma is accepted.
        assertEquals(12.5, Numbers.parse(" 12,5 ", "a"), 0.0)
        assertEquals(Issue.REQUIRED, issue { Numbers.parse(" ", "a") })
        // Exponent notation counts as "not a number" and is rejected, not read as 100000.
        assertEquals(Issue.NUMBER, issue { Numbers.parse("1e5", "a") })
        assertEquals(Issue.INTEGER, issue { Numbers.integer("2.5", "n") })
        // Zero is rejected by default and only allowed with allowZero = true.
        assertEquals(Issue.INTEGER, issue { Numbers.integer("0", "n") })
        assertEquals(0, Numbers.integer("0", "n", allowZero = true))
        // 10 divided by 3 is 3.33, rounded up to 4. A zero divisor counts as a range error, not a
        // division failure.
        assertEquals(4L, Numbers.ceiling(10.toBigDecimal(), 3.toBigDecimal()))
        assertEquals(Issue.RANGE, issue { Numbers.ceiling(1.toBigDecimal(), 0.toBigDecimal()) })
    }

    @Test
    fun valuesReadMissingKeysAsRequiredAndFlagsStrictly() {
        val values = Values(mapOf("f" to "true", "x" to "junk"))
        // Flags accept only a true/false value. Any other text is reported as a number issue.
        assertEquals(true, values.flag("f"))
        assertEquals(Issue.NUMBER, issue { values.flag("x") })
        // A key missing from the map counts the same as an empty field: REQUIRED.
        assertEquals(Issue.REQUIRED, issue { values.number("missing") })
    }
}
