/*
 * Checks the project file path end to end: WorkshopCodec must turn a project with a built layout
 * into text and back unchanged, and saveWorkshopFile with openWorkshopFile must carry that text
 * through a real file into the Compose state the screen reads. A failed open must keep the loaded
 * project and report the error instead.
 */
package com.renlenia.app.workshop

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkshopFilesTest {
    private val project = WorkshopProject(name = "Ворота", parts = listOf(
        WorkshopPart(id = "p", a = 500.0, b = 400.0, qty = 2),
        WorkshopPart(id = "k", shape = PartShape.POLYGON, points = listOf(WPoint(0.0, 0.0), WPoint(300.0, 0.0), WPoint(0.0, 300.0))),
        WorkshopPart(id = "u", shape = PartShape.ANGLE, a = 50.0, b = 50.0, t = 5.0, length = 1200.0, positions = listOf(AssemblyPosition(1.0, 2.0, 3.0, rz = 90.0))),
    )).let { it.copy(layout = WorkshopEngine.plan(it)) }

    @Test
    fun codecRoundTripAndRejectedLayouts() {
        val text = WorkshopCodec.encode(project)
        assertEquals(project, WorkshopCodec.decode(text))
        assertEquals(project, WorkshopCodec.decode(JSONObject().put("project", JSONObject(text)).toString()))
        // With schema set to 1 the parts still decode, but the test expects the layout to be
        // dropped rather than kept.
        assertNull(WorkshopCodec.decode(JSONObject(text).put("schema", 1).toString()).layout)
        // Removing one placement must make decode throw rather than load a layout that is short of
        // a piece.
        val broken = JSONObject(text).apply { getJSONObject("layout").getJSONArray("placements").remove(0) }
        assertEquals("Неполная раскладка", runCatching { WorkshopCodec.decode(broken.toString()) }.exceptionOrNull()?.message)
    }

    @Test
    fun savesAndOpensProjectFile() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.fromFile(File(context.cacheDir, "plan.json"))
        val state = mutableStateOf(WorkshopProject()); val saved = mutableStateOf(true); val error = mutableStateOf("")
        val ready = mutableStateOf(false); val selected = mutableStateOf(""); val mode = mutableStateOf("detail")
        saveWorkshopFile(context, uri, WorkshopCodec.encode(project).toByteArray(), error)
        coroutineScope { openWorkshopFile(context, uri, this, state, saved, error, WorkshopStore(context), ready, selected, mode) }
        assertEquals(project, state.value)
        // A good open marks the screen ready, selects the first part, p, switches to the cut mode
        // and clears the error.
        assertEquals(listOf(true, "p", "cut", ""), listOf(ready.value, selected.value, mode.value, error.value))

        // The file now names schema 3; the open must fail with the prefixed message while state
        // keeps the project loaded before.
        File(context.cacheDir, "plan.json").writeText("{\"schema\":3}")
        openWorkshopFile(context, uri, this, state, saved, error, WorkshopStore(context), ready, selected, mode)
        assertEquals(project, state.value)
        assertTrue(error.value, error.value.startsWith("Проект не открыт: "))
    }
}
