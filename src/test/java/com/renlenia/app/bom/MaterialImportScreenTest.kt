/*
 * Walks the CSV material import from picking a file to adding rows to the statement. The file is
 * served from an in-memory stream registered for a content URI, and the picker request is answered
 * with that URI. The known pipe row is then confirmed by hand and the toggle in row 1 is flipped.
 * After that only the pipe row reaches the workspace. The screen is small, so most clicks scroll
 * their target into view first.
 */
package com.renlenia.app.bom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class MaterialImportScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun csvRowIsMatchedConfirmedAndAddedToTheBom() {
        val workspace = loadedWorkspace()
        val file = Uri.parse("content://test/materials.csv")
        // The header is followed by one line matching a catalog pipe and one line with a name that
        // matches nothing.
        shadowOf(compose.activity.contentResolver).registerInputStream(file, "Наименование;Количество;Ед.\nТруба 57×3,5;10;м\nНеизвестно;2;шт\n".byteInputStream())
        var done = false
        compose.setContent { MaterialImportScreen(workspace) { done = true } }
        compose.onNodeWithTag("material_import_file").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        // Reading the file is asynchronous. The check button only appears once its rows are
        // parsed.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("material_import_check").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("material_import_check").performScrollTo().performClick()
        // Opens the check for the matched pipe and saves it through the material editor.
        compose.onNodeWithText("Проверить: Труба 57×3,5").performClick()
        compose.onNodeWithTag("material_save").performScrollTo().performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("material_import_row_1"))
        // Flips the toggle in row 1. With it flipped, only the pipe row is added, as the final
        // assertion shows.
        compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("material_import_row_1"))).performClick()
        compose.onNodeWithTag("material_import_add").performClick()
        assertTrue(done)
        // The quantity and unit come from the CSV, "10" and "м", and the label from the catalog
        // item.
        assertEquals(listOf(BomRow("pipe-10704-57x3.5", 10.0, AmountUnit.M, label = "Труба 57×3,5")), workspace.rows)
    }
}
