/*
 * Drives the whole workshop screen under Robolectric and checks it against the autosave store:
 * editing parts, building a plan, moving and rotating a piece by touch, starting a new project,
 * tab labels on a small screen and recovery from a broken autosave. Tests seed or read the store
 * directly, so each checks both what the screen shows and what it wrote to the device.
 */
package com.renlenia.app.workshop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WorkshopScreenTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A new store on each access; tests that seed it before setContent rely on the screen
     * restoring from the same files.
     */
    private val store get() = WorkshopStore(RuntimeEnvironment.getApplication())

    /**
     * Waits up to 5 s for any node whose text contains the given text, since restore and autosave
     * finish asynchronously; substring matching lets "листов: 2" match a longer summary line.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun editsPartsBuildsPlanAndAutosaves() {
        compose.setContent { WorkshopScreen() }
        waitFor("Добавить деталь")
        compose.onNodeWithText("Добавить деталь").performClick()
        compose.onNodeWithText("Ширина, мм").performTextInput("500")
        compose.onNodeWithText("Высота, мм").performTextInput("400")
        compose.onNodeWithText("Сохранить деталь").performClick()
        compose.onNodeWithText("Пластина · 500×400 мм · t 6 мм · 1 шт. · 9.42 кг").assertExists()

        compose.onNodeWithText("Добавить ещё деталь").performClick()
        compose.onNodeWithText("Круг").performClick()
        compose.onNodeWithText("Сохранить деталь").performClick()
        // Saving a disc with no size must show the message and keep the editor open, since the
        // diameter is typed into the same form next.
        compose.onNodeWithText("Введите ширину или диаметр").assertExists()
        compose.onNodeWithText("Диаметр, мм").performTextInput("300")
        compose.onNodeWithText("Сохранить деталь").performClick()
        compose.onAllNodesWithText("Изменить")[0].performClick()
        compose.onNodeWithText("Толщина, мм").performTextReplacement("10")
        compose.onNodeWithText("Сохранить деталь").performClick()
        // 15.7 kg is 9.42 × 10 / 6, so the shown weight grows in proportion to thickness.
        compose.onNodeWithText("Пластина · 500×400 мм · t 10 мм · 1 шт. · 15.7 кг").assertExists()

        compose.onNodeWithText("Разложить на листе").performScrollTo().performClick()
        compose.onNodeWithText("Исходный лист").assertExists()
        compose.onNodeWithText("Построить раскладку").performClick()
        waitFor("листов: 2")
        compose.onNodeWithText("Лист 2 · 6 мм").performClick()
        waitFor("Сохранено на устройстве")
        val restored = runBlocking { store.load() }
        // The 10 mm sheet comes first, the edited plate's thickness, then the disc's 6 mm.
        assertEquals(listOf(10.0, 6.0), restored.layout?.sheets?.map { it.thickness })
        assertEquals(listOf(PartShape.PLATE, PartShape.DISC), restored.parts.map { it.shape })
    }

    @Test
    fun restoresProjectMovesPiecesAndStartsNew() {
        val project = WorkshopProject(name = "Цех", parts = listOf(WorkshopPart(id = "p", a = 500.0, b = 400.0)))
        runBlocking { store.save(project.copy(layout = WorkshopEngine.plan(project))) }
        compose.setContent { WorkshopScreen() }
        waitFor("листов: 1")
        compose.onNodeWithText("Цех").assertExists()

        val sheet = compose.onNodeWithTag("workshop_sheet").performScrollTo()
        val size = sheet.fetchSemanticsNode().size
        // The drawing fits a 1500×3000 mm sheet into the node at one scale and centres it; a sheet
        // point in mm maps to origin + point × scale, and 200,200 falls inside the 500×400 piece
        // the plan puts at X 10, Y 10.
        val scale = minOf(size.width / 1500f, size.height / 3000f)
        val origin = Offset((size.width - 1500f * scale) / 2f, (size.height - 3000f * scale) / 2f)
        val piece = origin + Offset(200f, 200f) * scale
        sheet.performTouchInput { click(piece) }
        compose.onNodeWithText("Деталь №1: X 10, Y 10 мм, поворот 0°").assertExists()
        compose.onNodeWithText("Повернуть на 90°").performScrollTo().performClick()
        compose.onNodeWithText("Деталь №1: X 10, Y 10 мм, поворот 90°").assertExists()
        sheet.performTouchInput { swipe(piece, piece + Offset(600f * scale, 0f)) }
        waitFor("Сохранено на устройстве")
        val moved = runBlocking { store.load() }.layout!!.placements.single()
        assertEquals(90, moved.rotation)
        // A full 600 mm drag from X 10 would end at 610; the check accepts anything from 300 to
        // 610 rather than the exact end point.
        assertTrue("x = ${moved.x}", moved.x in 300.0..610.0)

        compose.onNodeWithText("Новый проект").performScrollTo().performClick()
        compose.onNodeWithText("Начать новый проект?").assertExists()
        // The confirmation dialog adds its own Новый проект button, the last node with that text.
        compose.onAllNodesWithText("Новый проект").onLast().performClick()
        waitFor("Добавить деталь"); waitFor("Сохранено на устройстве")
        assertTrue(runBlocking { store.load() }.parts.isEmpty())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun contourPartCountsPointsAndTabsReadWholeOnANarrowPhone() {
        val triangle = listOf(WPoint(0.0, 0.0), WPoint(300.0, 0.0), WPoint(0.0, 300.0))
        runBlocking { store.save(WorkshopProject(parts = listOf(WorkshopPart(id = "c", shape = PartShape.POLYGON, points = triangle)))) }
        compose.setContent { WorkshopScreen() }
        waitFor("Свой контур · 3 точки · t 6 мм · 1 шт.")
        listOf("Детали", "Раскрой", "Сборка").forEach { tab ->
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the tab label's text layout; with native
            // graphics on a 320×470 dp screen, lineCount shows whether the label wrapped.
            compose.onNodeWithText(tab).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            assertEquals(tab, 1, layouts.single().lineCount)
        }
    }

    @Test
    fun brokenAutosaveOffersFileOrNewProject() {
        // Writes a bare "{" to the file the store is expected to restore from, so restore fails on
        // startup.
        File(RuntimeEnvironment.getApplication().filesDir, "native-workshop-v2").apply { mkdirs() }.resolve("project.json").writeText("{")
        compose.setContent { WorkshopScreen() }
        waitFor("Проект не восстановлен")
        compose.onNodeWithText("Открыть файл проекта").assertExists()
        compose.onNodeWithText("Новый проект").assertExists()
    }
}
