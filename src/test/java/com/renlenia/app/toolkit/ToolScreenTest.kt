/*
 * Tests the shared calculator screen: results for typed inputs, field errors, saving to history,
 * reopening, sharing and deleting records, and passing a geometry result into a measurement card.
 * Expected results are computed by each definition's own evaluate on its initial values merged
 * with the typed ones, and inputs are found by the tag "tool_" plus their key.
 */
package com.renlenia.app.toolkit

import android.content.Intent
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renlenia.app.R
import com.renlenia.app.coating.CoatingTool
import com.renlenia.app.concrete.ConcreteTool
import com.renlenia.app.export.ExportIdentity
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.geometry.GeometryTool
import com.renlenia.app.metal.MetalTool
import com.renlenia.app.productivity.ProductivityTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun type(values: List<Pair<String, String>>) =
        values.forEach { (key, value) -> rule.onNodeWithTag("tool_$key").performScrollTo().performTextReplacement(value) }

    /**
     * Polls up to 5 seconds for at least one node with the text; unlike onNodeWithText it does not
     * fail when several nodes match.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Each calculator: type inputs, read the first result row, save and find the record in the history. */
    @Test
    fun everyCalculatorShowsItsResultAndSavesItToHistory() {
        // Each case pairs a tool with its typed inputs and the index of the result row whose value
        // must appear: row 4 for coating, row 0 for the rest.
        val cases = listOf(
            Triple(GeometryTool, listOf("a" to "3", "b" to "4"), 0),
            Triple(CoatingTool, listOf("area" to "10", "rate" to "0,25", "reserve" to "10"), 4),
            Triple(ProductivityTool, listOf("volume" to "120", "workers" to "2", "hours" to "8", "shifts" to "3"), 0),
            Triple(MetalTool, listOf("width" to "40", "height" to "20", "wall" to "2", "amount" to "12"), 0),
            Triple(ConcreteTool, listOf("amount" to "2", "density" to "2400"), 0),
        )
        val tool = mutableStateOf<ToolDefinition>(GeometryTool)
        // key on the tool id rebuilds ToolScreen when the tool changes, so no state from the
        // previous calculator carries over.
        rule.setContent { key(tool.value.id) { ToolScreen(tool.value) } }
        cases.forEach { (definition, inputs, row) ->
            rule.runOnIdle { tool.value = definition }
            type(inputs)
            // Metal takes its density from the steel shortcut.
            if (definition == MetalTool) rule.onNodeWithText("Выбрать расчётную плотность стали: 7850 кг/м³").performScrollTo().performClick()
            // Later pairs override the initial values, and for metal the density set by the steel
            // shortcut is added so the expected result matches what the screen computes.
            val values = definition.initial() + inputs + if (definition == MetalTool) listOf("density" to "7850") else emptyList()
            val expected = definition.evaluate(context, values)
            rule.onNodeWithText(expected.rows[row].second).performScrollTo().assertIsDisplayed()
            rule.onNodeWithTag("tool_save").performScrollTo().performClick()
            waitForText(context.getString(R.string.tk_saved))
            // Tab 1 is the history, which must list the saved report before the next case returns
            // to tab 0.
            rule.onNodeWithTag("tool_tab_1").performClick()
            waitForText(expected.report)
            rule.onNodeWithTag("tool_tab_0").performClick()
        }
    }

    @Test
    fun errorIsShownOnItsFieldOnlyAfterEditing() {
        rule.setContent { ToolScreen(GeometryTool) }
        rule.onNodeWithText(context.getString(R.string.tk_fill)).assertExists()
        // Before editing only the fill hint shows; 0 in a must then give the positive-number
        // message, and x the not-a-number message.
        type(listOf("a" to "0", "b" to "4"))
        rule.onNodeWithText(context.getString(R.string.tk_positive)).assertExists()
        rule.onNodeWithTag("tool_a").performTextReplacement("x")
        rule.onNodeWithText(context.getString(R.string.tk_number)).assertExists()
    }

    @Test
    fun savedRecordReopensSharesAndDeletes() {
        // The report for 6 and 8 is computed first; typing 1 into a after saving checks that
        // opening the record brings back the saved values rather than the current input.
        val report = GeometryTool.evaluate(context, GeometryTool.initial() + mapOf("a" to "6", "b" to "8")).report
        rule.setContent { ToolScreen(GeometryTool) }
        type(listOf("a" to "6", "b" to "8"))
        rule.onNodeWithTag("tool_save").performScrollTo().performClick()
        waitForText(context.getString(R.string.tk_saved))
        type(listOf("a" to "1"))
        rule.onNodeWithTag("tool_tab_1").performClick()
        waitForText(report)

        rule.onNodeWithText(context.getString(R.string.tk_share)).performSemanticsAction(SemanticsActions.OnClick)
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text must end with the ExportIdentity.MADE_WITH line.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(ExportIdentity.MADE_WITH))

        // The "saved" snackbar covers the card on the small test screen, so the buttons are pressed
        // through their click actions.
        rule.onNodeWithText(context.getString(R.string.tk_open)).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("10").performScrollTo().assertIsDisplayed()

        rule.onNodeWithTag("tool_tab_1").performClick()
        waitForText(report)
        rule.onNodeWithText(context.getString(R.string.tk_delete)).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasText(context.getString(R.string.tk_delete)) and hasAnyAncestor(isDialog())).performClick()
        waitForText(context.getString(R.string.tk_empty))
    }

    @Test
    fun geometryResultGoesIntoTheActiveMeasurementCard() {
        // Clears the static instance field by reflection so FieldWorkspace.get builds a new
        // workspace instead of one left by an earlier test.
        FieldWorkspace::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val field = FieldWorkspace.get(context)
        var returned = false
        // Like open("cards"), the return clears the active card.
        rule.setContent { ToolScreen(GeometryTool, field) { returned = true; field.activeId = null } }
        // The workspace loads asynchronously, so the card can only be created once ready is true.
        rule.waitUntil(10_000) { field.ready }
        val card = rule.runOnIdle { field.create("Замер") }
        type(listOf("a" to "3", "b" to "4"))
        rule.onNodeWithTag("tool_to_card").performScrollTo().performClick()
        rule.runOnIdle {
            // The card must hold exactly one calculation whose report matches evaluate for 3 and
            // 4, and activeId must name the card again even though the callback cleared it.
            val saved = field.document(card.id)!!.calculations.single()
            assertEquals(GeometryTool.evaluate(context, GeometryTool.initial() + mapOf("a" to "3", "b" to "4")).report, saved.report)
            assertTrue(returned)
            assertEquals(card.id, field.activeId)
        }
    }
}
