/*
 * Drives the pipe catalog screen through search, calculation, saving, reopening from history and
 * deleting. waitFor waits up to 10 s until some node with the text exists, or no longer exists
 * when shown is false. The saved-message check and the history list depend on that, since both
 * change after a delay.
 */
package com.renlenia.app.catalog

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipeCatalogScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private fun waitFor(text: String, shown: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun searchCalculateSaveReopenAndDelete() {
        compose.setContent { PipeCatalogScreen(onManual = {}) }
        compose.onNodeWithTag("catalog_search").performTextInput("108×4")
        compose.onNodeWithTag("catalog_row_e108x4").performClick()
        compose.onNodeWithTag("catalog_quantity").performTextInput("10")
        // 10 m of 108×4 pipe at 10.26 kg/m gives 102.6 kg.
        compose.onNodeWithTag("catalog_result").assert(hasAnyDescendant(hasText("102,6")))

        compose.onNodeWithTag("catalog_save").performScrollTo().performClick()
        // The test waits for the saved message to appear and then to go away before opening
        // history.
        waitFor("Расчёт сохранён")
        waitFor("Расчёт сохранён", shown = false)
        compose.onNodeWithTag("catalog_history").performScrollTo().performClick()
        waitFor("Повторить расчёт")
        compose.onNodeWithText("Масса: 102,6 кг", substring = true).assertExists()

        compose.onNodeWithText("Повторить расчёт").performScrollTo().performClick()
        // Repeating the saved calculation puts the quantity "10" back into the form.
        compose.onNodeWithTag("catalog_quantity").assert(hasText("10"))

        compose.onNodeWithTag("catalog_history").performScrollTo().performClick()
        waitFor("Удалить запись")
        compose.onNodeWithText("Удалить запись").performScrollTo().performClick()
        // Deleting asks for confirmation first. Once the last record is gone, the empty-history
        // text appears.
        compose.onNodeWithText("Удалить").performClick()
        waitFor("Сохранённых расчётов пока нет")
    }

    @Test
    fun unknownSizeOffersManualMode() {
        var manual = false
        compose.setContent { PipeCatalogScreen(onManual = { manual = true }) }
        // 108×5 is not in the catalog. The screen then offers manual entry, which calls onManual.
        compose.onNodeWithTag("catalog_search").performTextInput("108×5")
        compose.onNodeWithText("Такого сочетания", substring = true).assertExists()
        compose.onNodeWithText("Ручной ввод размеров и прежняя история").performClick()
        assertTrue(manual)
    }
}
