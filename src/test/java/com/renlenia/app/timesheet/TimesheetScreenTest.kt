/*
 * Drives the timesheet Compose screen under Robolectric against a real TimesheetWorkspace that
 * stores sheets in the app's files directory. Tests seed sheets through add, open the screen with
 * show, act through test tags and visible text, then check the workspace, the stored file or the
 * started share intent. The workspace is built lazily on first use and loaded before it is
 * returned.
 */
package com.renlenia.app.timesheet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import com.renlenia.app.tables.TableData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TimesheetScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val workspace by lazy {
        // A supervisor job stops one failed launch from cancelling the rest; Main.immediate runs
        // work at once when already on the main thread.
        TimesheetWorkspace(compose.activity.applicationContext, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
            .also { runBlocking { it.load() } }
    }

    /**
     * Builds a March 2025 sheet and adds it on the UI thread, returning it so tests can use its
     * sheet and person ids.
     */
    private fun add(vararg names: String) = TimesheetRules.create("Участок 1", 2025, 3, names.toList()).also {
        compose.runOnUiThread { workspace.add(it) }
    }

    private fun show(open: Timesheet? = null) {
        // Set before setContent so the screen opens this sheet; null opens none.
        workspace.requestedId = open?.id
        compose.setContent { TimesheetScreen(workspace) }
        compose.waitForIdle()
    }

    @Test
    fun createsSheetFromTypedNames() {
        show()
        compose.onNodeWithTag("timesheet_create").performClick()
        // The blank line and the padding must be dropped, leaving two names under the default
        // title "Табель участка".
        compose.onNodeWithTag("timesheet_names").performTextInput("Иванов\n\n Петров ")
        compose.onNodeWithTag("timesheet_save_new").performClick()
        compose.waitForIdle()
        val sheet = workspace.sheets.single()
        assertEquals("Табель участка", sheet.title)
        assertEquals(listOf("Иванов", "Петров"), sheet.people.map { it.name })
        compose.onNodeWithText("Петров").assertExists()
    }

    @Test
    fun typesHoursAndMarksAndMovesDownOnEnter() {
        val sheet = add("Иванов", "Петров")
        show(sheet)
        // Typed key by key: "1" alone is valid but must neither leave the cell nor end the entry.
        listOf("1", "0", ",", "5").forEach { compose.onNodeWithTag("timesheet_cell_0_1").performTextInput(it) }
        // Enter commits "10,5" as 10.5 and must move focus to the same day in the next row.
        compose.onNodeWithTag("timesheet_cell_0_1").performKeyInput { pressKey(Key.Enter) }
        compose.waitForIdle()
        compose.onNodeWithTag("timesheet_cell_1_1").assertIsFocused().performTextInput("б")
        // 25 is over the 24-hour limit, so day 2 stays empty, an error shows and sharing is
        // disabled.
        compose.onNodeWithTag("timesheet_cell_0_2").performTextInput("25")
        compose.waitForIdle()
        val saved = workspace.sheets.single()
        assertEquals("10.5", saved.value(sheet.people[0].id, 1))
        assertEquals("Б", saved.value(sheet.people[1].id, 1))
        assertEquals("", saved.value(sheet.people[0].id, 2))
        compose.onNodeWithTag("timesheet_cell_error").assertExists()
        compose.onNodeWithTag("timesheet_share").assertIsNotEnabled()
    }

    @Test
    fun showsTotalsPerPersonDayAndSheet() {
        val sheet = add("Иванов", "Петров")
        // Person total 8 + 2.5 = 10.5, day 1 total 8 + 7.25 = 15.25, sheet total 17.75; the mark В
        // counts nothing, and sums show a decimal comma.
        compose.runOnUiThread {
            workspace.updateHours(sheet.id, sheet.people[0].id, 1, "8")
            workspace.updateHours(sheet.id, sheet.people[0].id, 2, "2,5")
            workspace.updateHours(sheet.id, sheet.people[1].id, 1, "7,25")
            workspace.updateHours(sheet.id, sheet.people[1].id, 3, "В")
        }
        show(sheet)
        compose.onNodeWithText("Всего часов").assertExists()
        compose.onNodeWithText("10,5").assertExists()
        compose.onNodeWithText("15,25").assertExists()
        compose.onNodeWithText("17,75").assertExists()
    }

    @Test
    fun copiesSheetToAnotherMonthWithTheSameNames() {
        val sheet = add("Иванов", "Петров")
        show(sheet)
        compose.onNodeWithText("Копировать").performClick()
        compose.onNodeWithText("Месяц: ", substring = true).performClick()
        compose.onNodeWithText("Апрель").performClick()
        // The year field is found by its label plus a text action; the copy must land last, in
        // April 2025, with the same title and names.
        compose.onNode(hasText("Год") and hasSetTextAction()).performTextReplacement("2025")
        compose.onNodeWithTag("timesheet_save_new").performClick()
        compose.waitForIdle()
        val copy = workspace.sheets.last()
        assertEquals(2, workspace.sheets.size)
        assertEquals(listOf("Участок 1", "2025-4"), listOf(copy.title, "${copy.year}-${copy.month}"))
        assertEquals(listOf("Иванов", "Петров"), copy.people.map { it.name })
    }

    @Test
    fun deletesSheetAfterConfirmation() {
        add("Иванов")
        show()
        compose.onNodeWithText("Удалить").performClick()
        // Both buttons say "Удалить", so the confirming press is limited to the one inside the
        // dialog.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertTrue(workspace.sheets.isEmpty())
    }

    @Test
    fun sharesSheetAsXlsx() {
        val sheet = add("Иванов")
        compose.runOnUiThread { workspace.updateHours(sheet.id, sheet.people[0].id, 1, "8") }
        show(sheet)
        compose.onNodeWithTag("timesheet_share").performClick()
        // The file is written before the chooser starts, so the test waits up to 30 seconds; the
        // chooser's EXTRA_INTENT holds the send intent with a content URI from the app's provider
        // authority.
        compose.waitUntil(30_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${compose.activity.packageName}.renlenia.field", uri.authority)
        val file = File(compose.activity.cacheDir, "renlenia_field_share").listFiles()!!.single()
        val rows = file.inputStream().use { TableData.read(it, file.name) }.sheets[0]
        assertEquals("Участок 1", rows.rows[0].cell(0))
        // The fifth row holds number, name and day 1 hours, days sit at indices 2 to 32, and index
        // 33, just after the 31 March days, must hold a formula.
        assertEquals(listOf("1", "Иванов", "8"), rows.rows[4].cells.take(3))
        assertTrue(rows.formula(5, 33))
    }

    @Test
    fun syncedSheetKeepsStoredSheetsAndEditsMadeWhileItIsWritten() {
        val stored = add("Иванов")
        fun newWorkspace() = TimesheetWorkspace(compose.activity.applicationContext, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
        // Pumps the main looper until no write is pending and nothing is unsaved, since writes run
        // on the workspace scope.
        fun saved() = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); workspace.pending == 0 && !workspace.dirty }
        saved()
        val synced = TimesheetRules.create("Участок 2", 2025, 4, listOf("Петров"))
        // Not yet loaded: the sync is refused rather than written over the stored sheets.
        assertFalse(runBlocking { newWorkspace().applySynced(synced, null) })
        compose.runOnUiThread {
            // The sync is launched and the edit made in one UI-thread block, so the edit arrives
            // while the synced sheet is being written; both must survive.
            CoroutineScope(Dispatchers.Main.immediate).launch { workspace.applySynced(synced, null) }
            workspace.updateHours(stored.id, stored.people[0].id, 1, "8")
        }
        saved()
        val reloaded = newWorkspace().also { runBlocking { it.load() } }
        // A freshly loaded workspace sees the stored sheet with its edit, then the synced one, and
        // equals the live workspace.
        assertEquals(listOf("8", "Участок 2"), listOf(reloaded.sheets[0].value(stored.people[0].id, 1), reloaded.sheets[1].title))
        assertEquals(workspace.sheets, reloaded.sheets)
    }

    @Test
    fun retriesAfterFailedLoad() {
        // An unknown version makes the first load fail with a message; deleting the file lets the
        // retry load an empty store.
        val file = File(compose.activity.filesDir, "renlenia-timesheets-v1.properties").apply { writeText("version=9") }
        show()
        compose.onNodeWithText("Неизвестная версия табелей", substring = true).assertExists()
        file.delete()
        compose.onNodeWithText("Повторить сохранение / чтение").performClick()
        // retry() loads on the workspace's own scope, which runs on the main looper.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); workspace.ready }
        compose.onNodeWithTag("timesheet_create").assertExists()
    }
}
