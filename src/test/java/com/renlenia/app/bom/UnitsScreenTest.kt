/*
 * Checks the unit converter screen and UnitConverter.convert, including the swap button and the
 * from-unit picker. Conversion only works between units of the same quantity.
 */
package com.renlenia.app.bom

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun convertsWithinOneQuantityAndSwaps() {
        compose.setContent { UnitsScreen() }
        compose.onNodeWithTag("units_value").performTextReplacement("2")
        compose.onNodeWithTag("units_swap").performClick()
        // After the swap the source unit is millimetres, so 2 mm shows as 0.002 m.
        compose.onNodeWithText("0,002 м").assertExists()
        compose.onNodeWithText("Из: мм").performClick()
        compose.onNodeWithText("фут").performClick()
        // 2 ft is 0.6096 m, shown rounded as 0,61.
        compose.onNodeWithText("0,61 м").assertExists()
        // Kilograms and metres measure different quantities, so convert throws.
        assertThrows(IllegalArgumentException::class.java) { UnitConverter.convert(1.0, "кг", "м") }
    }
}
