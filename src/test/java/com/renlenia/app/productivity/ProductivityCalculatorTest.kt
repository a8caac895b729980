/*
 * Checks that ACTUAL mode turns one work input into the full set of rates, compared as a single
 * Rates value.
 */
package com.renlenia.app.productivity

import org.junit.Assert.assertEquals
import org.junit.Test

class ProductivityCalculatorTest {
    @Test
    fun actualModeFillsEachRateWithItsOwnValue() {
        val result = ProductivityCalculator.calculate(WorkInput(WorkMode.ACTUAL, 120.0, 2, 8.0, 3.0))
        assertEquals(WorkResult.Rates(48.0, 60.0, 20.0, 2.5, 5.0, 40.0, 0.4), result)
    }
}
