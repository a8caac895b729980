/*
 * Tests the statement editor screen against a workspace loaded from the bundled catalog and the
 * test's preferences. pick drives the catalog picker: search, scroll to an item, choose it, type a
 * quantity, save. After that the screen shows totals, and the workspace keeps the row and writes
 * it out. The default screen size is set for the class; one test narrows it to check the smaller
 * layout.
 */
package com.renlenia.app.bom

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BomScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The scrollable list is found as a sibling of the search field, so the scroll targets the
     * catalog list and not some other scroll container.
     */
    private fun pick(id: String, query: String, quantity: String) {
        compose.onNodeWithTag("catalog_search").performTextInput(query)
        compose.onNode(hasScrollToNodeAction() and hasAnySibling(hasTestTag("catalog_search"))).performScrollToNode(hasTestTag("catalog_item_$id"))
        compose.onNodeWithTag("catalog_item_$id").assertIsDisplayed().performClick()
        compose.onNodeWithTag("material_quantity").performTextInput(quantity)
        compose.onNodeWithTag("material_save").performScrollTo().performClick()
    }

    @Test
    fun editorAddsCatalogRowShowsTotalsAndSavesIt() {
        val workspace = loadedWorkspace()
        compose.setContent { BomScreen(workspace, catalogRequest = {}) }
        compose.onNodeWithTag("bom_add").performClick()
        pick("pipe-10704-57x3.5", "57x3,5", "10")
        // 10 m of the 57×3.5 pipe at 4.62 kg/m shows as 46.2 kg inside the totals block.
        compose.onNode(hasText("46,2 кг") and hasAnyAncestor(hasTestTag("bom_totals"))).assertExists()
        // Waits for pending writes to reach zero. The fresh workspace loaded next then reads the
        // saved rows from preferences.
        compose.waitUntil(10_000) { workspace.writes == 0 }
        assertEquals(listOf(BomRow("pipe-10704-57x3.5", 10.0, AmountUnit.M, label = "Труба 57×3,5")), loadedWorkspace().rows)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun catalogPickAddsRowAndLinksOpenTools() {
        val workspace = loadedWorkspace()
        var requested = ""
        compose.setContent { BomScreen(workspace, catalog = true, catalogRequest = { requested = it }) }
        // This link does not change the statement. It passes "pipe" to catalogRequest so the host
        // can open the pipe tool.
        compose.onNodeWithText("Прежние расчёты труб").performClick()
        assertEquals("pipe", requested)
        pick("pipe-10704-108x4", "труба 108", "2")
        assertEquals(listOf("pipe-10704-108x4"), workspace.rows.map { it.catalogId })
    }
}
