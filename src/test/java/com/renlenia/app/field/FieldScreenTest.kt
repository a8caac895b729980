/*
 * Drives FieldScreen with Compose UI tests under Robolectric, using fresh FieldWorkspace and
 * BomWorkspace singletons for each test. Cards are seeded straight into the workspace with open,
 * which also makes the card active so the screen shows its detail. Each test then clicks through
 * the UI and reads the results back from the workspace. The click helper scrolls a lazy list to a
 * label that is not composed yet, and await pumps the main looper while it waits for background
 * work.
 */
package com.renlenia.app.field

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.renlenia.app.bom.AmountUnit
import com.renlenia.app.bom.BomCsv
import com.renlenia.app.bom.BomRow
import com.renlenia.app.bom.BomUiModel
import com.renlenia.app.bom.BomWorkspace
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var field: FieldWorkspace
    private lateinit var bom: BomWorkspace

    @Before
    fun start() {
        // Both workspaces are process singletons; each test starts from fresh ones.
        listOf(FieldWorkspace::class.java, BomWorkspace::class.java).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        field = FieldWorkspace.get(rule.activity)
        bom = BomWorkspace.get(rule.activity)
        rule.setContent { FieldScreen(field, bom, {}, {}, {}) }
        // Tests touch the workspaces' data only after both have finished loading.
        await { field.ready && bom.ready }
    }

    /**
     * Runs on the UI thread once the UI is idle, and returns the seeded card so tests can look it
     * up by id.
     */
    private fun open(doc: FieldDocument = FieldRules.newDocument("Рама")) = doc.also { rule.runOnIdle { field.put(it); field.activeId = it.id } }
    /**
     * A label inside a lazy list has no semantics node until it is scrolled into view. So when no
     * node has the text, the first scrollable list is scrolled to it; performScrollTo then handles
     * plain scrolling containers.
     */
    private fun click(text: String) {
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performScrollTo().performClick()
    }
    // Background work resumes on the main looper, which waitUntil alone does not run under Robolectric.
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Throws if no card is active or if the active id has no document.
     */
    private fun current() = field.document(field.activeId!!)!!

    @Test
    fun createsCardFromTheList() {
        click("Новый замер")
        // Types into the text field inside the dialog, not into the one on the screen behind it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Рама №3")
        rule.onNodeWithText("Создать и сохранить").performClick()
        // The back link appears only once the new card is open in its detail view.
        rule.onNodeWithText("← Все карточки").assertExists()
        assertEquals("Рама №3", current().title)
    }

    @Test
    fun editsTitleAndNote() {
        val doc = open()
        // The title field already holds the seeded title, so it is replaced; the empty note field
        // takes plain input.
        rule.onNode(hasText("Название") and hasSetTextAction()).performTextReplacement("Рама 2")
        rule.onNode(hasText("Заметка к замеру") and hasSetTextAction()).performTextInput("швеллер 10П")
        rule.runOnIdle { assertEquals("Рама 2" to "швеллер 10П", field.document(doc.id)!!.let { it.title to it.note }) }
    }

    @Test
    fun copiesCard() {
        val doc = open()
        click("Создать копию карточки")
        // Exactly two cards exist: the original and the copy, and the copy has become the active
        // card.
        rule.runOnIdle { assertEquals(setOf(doc.id, field.activeId), field.documents.map { it.id }.toSet()); assertEquals("Рама — копия", current().title) }
    }

    @Test
    fun deletesCard() {
        open()
        click("Удалить карточку")
        // The screen button and the dialog's confirm button carry the same label, so only the
        // dialog's button is clicked.
        rule.onAllNodesWithText("Удалить").filterToOne(hasAnyAncestor(isDialog())).performClick()
        // Stops on either outcome, so a failed delete shows up as a non-empty error rather than as
        // a timeout.
        await { field.documents.isEmpty() || field.error.isNotEmpty() }
        assertEquals("", field.error)
        rule.onNodeWithText("Новый замер").assertExists()
    }

    @Test
    fun addsDimensionMarkInPageEditor() {
        // Metadata only: one 400 × 300 photo page, with no file written for it.
        val asset = FieldAsset(FieldRules.id(), FieldRules.id() + ".jpg", "Фото", FieldAssetKind.PHOTO, listOf(FieldSize(400, 300)))
        val doc = open(FieldRules.newDocument("Рама").copy(assets = listOf(asset)))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("field_asset_${asset.id}"))
        rule.onNodeWithTag("field_asset_${asset.id}").performClick()
        click("Размер")
        // Two taps at 20 % and 80 % of the width, on the vertical middle, set the dimension's end
        // points.
        rule.onNodeWithTag("field_page").performTouchInput { click(percentOffset(0.2f, 0.5f)) }
        rule.onNodeWithTag("field_page").performTouchInput { click(percentOffset(0.8f, 0.5f)) }
        rule.onNode(hasText("Фактический размер") and hasSetTextAction()).performTextInput("250")
        // 250 in centimetres is stored as 2.5 manual metres, and saving leaves no draft.
        click("см")
        click("Сохранить")
        rule.onNodeWithTag("field_page").assertDoesNotExist()
        val mark = field.document(doc.id)!!.marks.single()
        assertEquals(FieldMarkKind.DIMENSION to 2.5, mark.kind to mark.manualMetres)
        assertEquals(emptyList<FieldDraft>(), field.document(doc.id)!!.drafts)
    }

    @Test
    fun linksPdfLengthToMaterialSavedWithPrefilledQuantity() {
        // The reference spans 0.8 of a 1000 px page, which is 800 px, as 8 m, so 100 px is one
        // metre.
        val scale = FieldScale(FieldPoint(0.1, 0.1), FieldPoint(0.9, 0.1), 8.0)
        val asset = FieldAsset(FieldRules.id(), FieldRules.id() + ".pdf", "Чертёж", FieldAssetKind.PDF, listOf(FieldSize(1000, 1000)), mapOf(0 to scale))
        val mark = FieldMark(FieldRules.id(), asset.id, 0, FieldMarkKind.LENGTH, listOf(FieldPoint(0.1, 0.2), FieldPoint(0.4, 0.6), FieldPoint(0.9, 0.3)))
        val doc = open(FieldRules.newDocument("Рама").copy(assets = listOf(asset), marks = listOf(mark)))
        // The two segments are 500 px and about 583 px, roughly 10.83 m; the test relies only on
        // FieldMath's own figure.
        val measured = FieldMath.value(mark, asset)!!
        // Takes the first catalog item that can be counted in metres, so the link's unit matches.
        val item = bom.catalog.first { AmountUnit.M in BomUiModel.units(it) }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("field_asset_${asset.id}"))
        rule.onNodeWithTag("field_asset_${asset.id}").performClick()
        click("В материалы")
        rule.onNode(hasScrollToNodeAction() and hasAnySibling(hasTestTag("catalog_search"))).performScrollToNode(hasTestTag("catalog_item_${item.id}"))
        rule.onNodeWithTag("catalog_item_${item.id}").performClick()
        rule.onNodeWithTag("material_save").performScrollTo().performClick()
        val saved = field.document(doc.id)!!
        // The link points at the old table size minus one, where the appended row lands, and keeps
        // the measured value in metres.
        assertEquals(listOf(FieldLink(BomCsv.table(doc.rowsCsv).size - 1, mark.id, measured, "м")), saved.links)
        // A delta of 0.0: the prefilled quantity must equal the measurement exactly.
        assertEquals(measured, BomCsv.rows(saved.rowsCsv, bom.catalog).last().row!!.quantity, 0.0)
    }

    @Test
    fun showsAndDeletesCardMaterials() {
        val item = bom.catalog.first()
        val rows = BomCsv.exportRows(listOf(BomRow(item.id, 6.0, AmountUnit.M)), mapOf(item.id to item))
        val doc = open(FieldRules.newDocument("Рама").copy(rowsCsv = rows))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(item.title))
        rule.onNodeWithText("Нетто").assertExists()
        click("Удалить")
        rule.onAllNodesWithText("Удалить").filterToOne(hasAnyAncestor(isDialog())).performClick()
        // Deleting the card's only material row leaves a single line in the table.
        rule.runOnIdle { assertEquals(1, BomCsv.table(field.document(doc.id)!!.rowsCsv).size) }
    }

    @Test
    fun exportsCardArchive() {
        open()
        click("Экспорт")
        click("Архив карточки с исходными вложениями")
        // The share chooser is started from background work, so the main looper is pumped until it
        // appears.
        await { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        // Exactly one zip must be in the share folder. Importing it into the same store gives a
        // new card with the import suffix on its title.
        val zip = File(rule.activity.cacheDir, "renlenia_field_share").listFiles()!!.single { it.extension == "zip" }
        assertEquals("Рама · импорт", zip.inputStream().use { FieldExport.importZip(field.store, it) }.title)
    }
}
