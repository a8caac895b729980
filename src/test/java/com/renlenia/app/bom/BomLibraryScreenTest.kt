/*
 * Checks that the statement library creates a named document and reopens an archived one. opened
 * counts calls to the open callback, and the test waits on it after each click.
 * workspace.documentTitle and savedDocuments are read to see which document is current and which
 * are kept.
 */
package com.renlenia.app.bom

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BomLibraryScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun createsDocumentThenReopensTheArchivedOne() {
        val workspace = loadedWorkspace()
        var opened = 0
        compose.setContent { BomLibraryScreen(workspace, { opened++ }) }
        compose.onNodeWithTag("bom_create_document").performClick()
        compose.onNodeWithText("Название").performTextReplacement("Склад")
        compose.onNodeWithText("Создать").performClick()
        // Creating a document must call open once and make "Склад" the current title.
        compose.waitUntil(10_000) { opened == 1 }
        assertEquals("Склад", workspace.documentTitle)
        // The default personal statement is still in the list after the new one is created.
        // Opening it makes it current again.
        compose.onNodeWithContentDescription("Открыть ведомость Личная ведомость").performClick()
        compose.waitUntil(10_000) { opened == 2 }
        assertEquals("Личная ведомость", workspace.documentTitle)
        // Both documents stay saved; switching between them keeps each one.
        assertEquals(setOf("Склад", "Личная ведомость"), workspace.savedDocuments.map { it.second }.toSet())
    }
}
