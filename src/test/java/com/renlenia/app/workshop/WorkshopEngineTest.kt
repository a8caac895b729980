/*
 * Pins down the workshop engine from outside: check must throw a Russian message for each kind of
 * bad project, plan must split sheet parts by thickness and list parts that do not fit, and
 * validMove must judge one changed placement against a plan. Every placement the planner makes is
 * fed back into validMove, so planner and move check must apply the same rules.
 */
package com.renlenia.app.workshop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkshopEngineTest {
    private val plate = WorkshopPart(id = "a", a = 500.0, b = 400.0, qty = 2)

    /**
     * Turns the outcome of check into its exception message, or null when check returns normally,
     * so each case is a single string compare; stock falls back to a fresh WorkshopStock when a
     * case does not set one.
     */
    private fun problem(vararg parts: WorkshopPart, stock: WorkshopStock = WorkshopStock()) =
        runCatching { WorkshopEngine.check(WorkshopProject(stock = stock, parts = parts.toList())) }.exceptionOrNull()?.message

    @Test
    fun checksRejectBadProjects() {
        assertNull(problem(plate))
        assertEquals("Номера деталей повторяются", problem(plate, plate.copy(name = "Копия")))
        // Edge (0,0)-(200,200) crosses edge (200,0)-(0,100) at about (66.7, 66.7), so this
        // four-point outline is a bow tie.
        val bowtie = listOf(WPoint(0.0, 0.0), WPoint(200.0, 200.0), WPoint(200.0, 0.0), WPoint(0.0, 100.0))
        assertEquals("Контур пересекает сам себя", problem(WorkshopPart(shape = PartShape.POLYGON, points = bowtie)))
        assertEquals("Введите длину заготовки", problem(WorkshopPart(shape = PartShape.TUBE, a = 40.0, b = 40.0, t = 2.0)))
        assertEquals("Толщина уголка должна быть меньше полок", problem(WorkshopPart(shape = PartShape.ANGLE, a = 50.0, b = 50.0, t = 60.0, length = 1000.0)))
        assertEquals("Отступ от края слишком велик", problem(plate, stock = WorkshopStock(margin = 800.0)))
    }

    @Test
    fun planSplitsSheetsByThicknessAndKeepsOversizedUnplaced() {
        val project = WorkshopProject(parts = listOf(
            plate,
            WorkshopPart(id = "b", a = 300.0, b = 300.0, t = 10.0),
            WorkshopPart(id = "c", a = 2000.0, b = 2000.0),
            WorkshopPart(id = "tube", shape = PartShape.TUBE, a = 40.0, b = 40.0, t = 2.0, length = 1000.0),
        ))
        val plan = WorkshopEngine.plan(project)
        assertEquals(listOf(6.0, 10.0), plan.sheets.map { it.thickness })
        // Part c, 2000×2000, is expected not to fit, so its single instance 0 is reported here as
        // a pair while the rest of the plan still builds; the tube appears in neither list.
        assertEquals(listOf("c" to 0), plan.unplaced)
        assertEquals(setOf("a" to 0, "a" to 1, "b" to 0), plan.placements.map { it.partId to it.instance }.toSet())
        assertTrue(plan.placements.all { WorkshopEngine.validMove(project, plan, it) })
    }

    @Test
    fun validMoveRejectsOverlapOutsideAndForbiddenRotation() {
        val project = WorkshopProject(parts = listOf(plate, WorkshopPart(id = "fixed", a = 200.0, b = 100.0, rotate = false)))
        val plan = WorkshopEngine.plan(project)
        val (first, second) = plan.placements.filter { it.partId == "a" }
        assertTrue(WorkshopEngine.validMove(project, plan, first.copy(x = 600.0, y = 1500.0)))
        assertFalse(WorkshopEngine.validMove(project, plan, first.copy(x = second.x, y = second.y)))
        assertFalse(WorkshopEngine.validMove(project, plan, first.copy(x = 1200.0)))
        assertFalse(WorkshopEngine.validMove(project, plan, first.copy(rotation = 45)))
        assertFalse(WorkshopEngine.validMove(project, plan, plan.placements.first { it.partId == "fixed" }.copy(rotation = 90)))
    }
}
