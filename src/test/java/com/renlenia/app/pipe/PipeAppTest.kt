/*
 * Runs PipeApp end to end under Robolectric. The first test enters a steel pipe, checks the mass,
 * shares the report, saves it to history, reopens it into the form and deletes it; the second
 * opens a source link. Started activities are read from the application's shadow, which records
 * the share chooser and the view intent instead of launching them.
 */
package com.renlenia.app.pipe

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipeAppTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun calculateShareSaveReopenAndDelete() {
        compose.setContent { PipeApp() }
        // Decimal input uses a comma, as the expected results do.
        compose.onNodeWithTag("pipe_diameter").performTextInput("57")
        compose.onNodeWithTag("pipe_wall").performTextInput("3,5")
        compose.onNodeWithTag("pipe_density").performTextInput("7850")
        compose.onNodeWithTag("pipe_quantity").performTextInput("10")
        compose.onNodeWithTag("pipe_piece_length").performTextInput("6")
        // 57 × 3,5 mm steel: π × 0,0035 × 0,0535 × 7850 = 4,617866 kg/m, 10 m.
        compose.onNodeWithTag("pipe_result").assert(hasAnyDescendant(hasText("46,178663")))

        compose.onNodeWithTag("pipe_share").performScrollTo().performClick()
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Масса, кг: 46,178663"))

        compose.onNodeWithTag("pipe_save").performScrollTo().performClick()
        // Waits up to 10 s for the saved entry's reopen button.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Открыть в расчёте").fetchSemanticsNodes().isNotEmpty() }
        // The history doesn't wait for the message to be dismissed.
        compose.onNodeWithText("Расчёт сохранён").assertExists()
        // Past the message's 4 s, so the delete's own message is not queued behind it.
        compose.mainClock.advanceTimeBy(5_000)

        compose.onNodeWithText("Открыть в расчёте").performScrollTo().performClick()
        // Reopening puts the saved diameter back into the form.
        compose.onNodeWithTag("pipe_diameter").assert(hasText("57"))

        // The second tab lists the history entries with their delete buttons.
        compose.onNodeWithTag("pipe_tab_1").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        compose.onNodeWithText("Будет удалена только эта запись истории.").assertExists()
        // The confirmation dialog's button is the last node with that label.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранённых расчётов пока нет").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Запись удалена").assertExists()
        // The store itself is empty, not only the screen.
        assertEquals(0, PipeHistoryStore.get(ApplicationProvider.getApplicationContext()).list().size)
    }

    @Test
    fun sourcesOpenInBrowser() {
        compose.setContent { PipeApp() }
        compose.onNodeWithTag("pipe_tab_2").performClick()
        // The link is opened through an ACTION_VIEW intent that carries the page address.
        compose.onNodeWithText("NIST: единицы СИ").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.nist.gov/pml/special-publication-811", opened.dataString)
    }
}
