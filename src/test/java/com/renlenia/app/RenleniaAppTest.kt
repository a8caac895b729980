/*
 * Drives the whole app through MainActivity with Robolectric and the Compose test rule, checking
 * navigation, feature gating, document creation and favourites as a user would reach them. Each
 * test first calls start, which empties the workspace singletons, writes a session and stores an
 * access lease, and only then launches the activity. The order matters because the activity reads
 * that stored state when it starts. back runs the activity's back dispatcher after the UI has gone
 * idle, so back steps apply to the screen the previous assertion saw. The tests find nodes by
 * Russian on-screen text and by test tags, so renaming either breaks them.
 */
package com.renlenia.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.server.AccessLease
import com.renlenia.app.server.ServiceAccessStore
import com.renlenia.app.server.SessionVault
import com.renlenia.app.timesheet.TimesheetWorkspace
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Behind the gate: each test stores an allowed lease itself; the account server is out of reach. */
@RunWith(RobolectricTestRunner::class)
class RenleniaAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * disabled becomes the lease's set of switched-off features; an empty set leaves every feature
     * on.
     */
    private fun start(disabled: Set<String> = emptySet()): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The workspaces are process singletons; each test starts from fresh ones.
        listOf(FieldWorkspace::class.java, BomWorkspace::class.java, TimesheetWorkspace::class.java)
            .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        // The lease's two timestamps span from now to now plus 86 400 000 ms (24 hours), and a
        // third lies 1000 ms in the past, so the lease is current at launch.
        val now = System.currentTimeMillis()
        SessionVault(context).write("test-session")
        ServiceAccessStore(context).save(
            AccessLease(1, now, now + 86_400_000, true, "active", "", "", now - 1000, 0, true, disabled,
                ownerId = "4b1c5a52-54c8-4a6e-9f39-0c9a1d1f4f7e", ownerEmail = "master@example.com"),
        )
        // Launched last, so the activity finds the fresh workspaces, the session and the lease
        // already in place.
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * waitForIdle lets pending recomposition and clicks settle first; otherwise the back press
     * could reach an earlier screen than the one just asserted.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * On the default narrow screen, opening a tool hides the bottom navigation. Each back press
     * climbs one level: tool, then the tools list, then home.
     */
    @Test
    fun navigatesBetweenSectionsAndBackSteps() {
        val scenario = start()
        compose.onNodeWithText("Недавние документы").assertIsDisplayed()
        compose.onNodeWithTag("nav_tools").performClick()
        compose.onNodeWithText("Расчёты и работа с материалами").assertIsDisplayed()
        compose.onNodeWithText("Геометрия").performClick()
        compose.onNodeWithTag("nav_tools").assertDoesNotExist()
        back(scenario)
        compose.onNodeWithText("Расчёты и работа с материалами").assertIsDisplayed()
        back(scenario)
        compose.onNodeWithText("Недавние документы").assertIsDisplayed()
    }

    /**
     * At 900 dp wide the navigation rail stays visible while a tool is open, unlike the narrow
     * layout in the test above.
     */
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreenKeepsTheRailInsideATool() {
        start()
        compose.onNodeWithTag("nav_documents").performClick()
        // A query that matches nothing must show the empty-list text. The tool is then opened from
        // that same screen.
        compose.onNodeWithTag("document_search").performTextInput("нет такого")
        compose.onNodeWithText("Документы не найдены").assertIsDisplayed()
        compose.onNodeWithText("План раскроя").performClick()
        compose.onNodeWithTag("nav_documents").assertIsDisplayed()
    }

    @Test
    fun disabledFeatureShowsTheNotice() {
        // Only "measure" is switched off. Picking the measure entry from the create menu must show
        // the notice instead of opening the tool.
        start(disabled = setOf("measure"))
        compose.onNodeWithTag("hub_create").performClick()
        compose.onNodeWithText("Замер").performClick()
        compose.onNodeWithText("Функция выключена для компании").assertIsDisplayed()
        compose.onNodeWithText("Открыть профиль").performClick()
        compose.onNodeWithText("Функция выключена для компании").assertDoesNotExist()
    }

    @Test
    fun createdDocumentIsListedFilteredAndOpened() {
        val scenario = start()
        compose.onNodeWithTag("hub_create").performClick()
        compose.onNodeWithText("Замер").performClick()
        compose.onNodeWithText("Новый замер").performClick()
        // Two text fields can be on screen, so the field is matched as the one inside the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Рама №3")
        compose.onNodeWithText("Создать и сохранить").performClick()
        compose.onNodeWithText("← Все карточки").assertExists()
        back(scenario)
        // After the first back press the measure hub takes time to show its list again. The test
        // waits up to 10 s for the "new measure" entry instead of asserting at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Новый замер").fetchSemanticsNodes().isNotEmpty() }
        back(scenario)
        compose.onNodeWithText("Мои документы").assertIsDisplayed()
        // The statements filter must hide the new measure card, and the measures filter must show
        // it again.
        compose.onNodeWithText("Ведомости").performClick()
        compose.onNodeWithText("Рама №3").assertDoesNotExist()
        compose.onNodeWithText("Замеры").performClick()
        compose.onNodeWithText("Рама №3").performClick()
        compose.onNodeWithText("← Все карточки").assertExists()
        // An opened card hides the overview navigation item, just as opening a tool does.
        compose.onNodeWithTag("nav_overview").assertDoesNotExist()
    }

    @Test
    fun starredToolJoinsTheHomeFavourites() {
        start()
        compose.onNodeWithTag("nav_tools").performClick()
        // The tools list can be longer than the screen, so the star is scrolled into view before
        // the click.
        compose.onNodeWithTag("favorite_concrete").performScrollTo().performClick()
        compose.onNodeWithTag("nav_overview").performClick()
        compose.onNodeWithText("Бетон").assertExists()
    }
}
