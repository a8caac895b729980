/*
 * Tests the statement exports: sharing through the format dialog, the PDF page layout, and writing
 * rows CSV to a document the user picks. Shares are written as files under the cache and handed to
 * a chooser intent. The CSV export goes through an activity-result request, which the test answers
 * with a URI that Robolectric backs with an in-memory stream. Every test builds its workspace from
 * the bundled catalog through loadedWorkspace.
 */
package com.renlenia.app.bom

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BomExportTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val row = BomRow("pipe-10704-57x3.5", 10.0, AmountUnit.M, label = "Труба 57×3,5")

    @Test
    fun sharesReportAsXlsx() {
        val workspace = loadedWorkspace()
        var closed = false
        // The last argument is the dismiss callback. The test waits on it to know the export has
        // finished.
        compose.setContent { BomShareDialog(listOf(row), workspace.catalog, emptyList(), { closed = true }) }
        compose.onNodeWithTag("bom_format_xlsx").performClick()
        compose.onNodeWithTag("bom_send").performClick()
        compose.waitUntil(10_000) { closed }
        // The share intent sits inside the chooser as EXTRA_INTENT. Its type must be the XLSX MIME
        // type.
        val chooser = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(BomExportFormat.XLSX.mime, chooser.type)
        // Exactly one file must be in the share folder. The shared URI's last path segment must
        // name that file.
        val file = File(compose.activity.cacheDir, "renlenia_field_share").listFiles()!!.single()
        assertEquals(file.name, chooser.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // XLSX files are ZIP archives, which begin with the bytes "PK".
        assertEquals("PK", String(file.readBytes().copyOf(2)))
    }

    // PdfDocument has no native part under Robolectric, so the PDF is checked at its page layout.
    @Test
    fun pdfLayoutHoldsTotalsRowAndPageFooter() {
        val report = BomReport.create("Склад", listOf(row), loadedWorkspace().catalog)
        val texts = BomPdfLayout.create(report) { text, size -> text.length * size * 0.5f }.single().operations.filterIsInstance<BomPdfText>().map { it.text }
        // 10 m at 4.62 kg/m gives the 46.2 kg net mass, with 1 of 1 rows counted. The footer
        // carries the page number, 1/1.
        assertTrue(texts.containsAll(listOf("Склад", "Масса нетто: 46,2 кг · 1/1 позиций", "Сделано в Меролад · 1/1")))
        assertTrue(texts.any { it.startsWith("Труба 57×3,5") })
    }

    @Test
    fun exportsRowsCsvThatImportsBack() {
        val workspace = loadedWorkspace()
        workspace.updateRows(listOf(row))
        val target = Uri.parse("content://test/rows.csv")
        val written = ByteArrayOutputStream()
        // Anything written to this URI collects in the byte stream, standing in for a file the
        // user picked.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, written)
        compose.setContent { BomScreen(workspace, catalogRequest = {}) }
        compose.onNodeWithTag("bom_files").performClick()
        compose.onNodeWithTag("bom_export_rows").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the pending create-document request as if the user had picked the target URI.
        shadowOf(compose.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(target))
        // The write happens after the result arrives, so the test waits for bytes before reading
        // them.
        compose.waitUntil(10_000) { written.size() > 0 }
        assertTrue(written.toString(Charsets.UTF_8).contains("# Сделано в Меролад"))
        // The exported text must import back to the same rows, made-with comment line included.
        assertEquals(workspace.rows, BomCsv.rows(written.toString(Charsets.UTF_8), workspace.catalog).map { it.row })
    }
}
