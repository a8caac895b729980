/*
 * Writes a report as an XLSX or PDF file into a cache share folder, then offers it through a
 * system chooser. create prunes week-old files from that folder and names the new file through
 * ExportIdentity. It then writes the file through BomXlsx or by drawing BomPdfLayout pages, and
 * deletes the file if anything fails. share takes the file returned by create and hands it out as
 * a content URI with read permission.
 */
package com.renlenia.app.bom

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.renlenia.app.export.ExportIdentity
import com.renlenia.app.field.FieldMedia
import java.io.File

object BomExport {
    /**
     * The same font is used to measure text during layout and to draw it, so the measured widths
     * match the drawn text.
     */
    const val FONT_ASSET = "renlenia/report-sans.ttf"

    fun create(
        context: Context,
        report: BomReport,
        format: BomExportFormat,
        kind: String = "Ведомость"
    ): File {
        val directory = File(context.cacheDir, "renlenia_field_share")
        // mkdirs returns false when the folder already exists, so the isDirectory check accepts
        // that case and fails on anything else.
        check(directory.mkdirs() || directory.isDirectory)
        // Shared files older than a week are removed
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1_000
        // If listing fails and returns null, pruning is skipped and export continues.
        directory.listFiles()
            ?.filter { it.isFile && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
        val file = ExportIdentity.newFile(
            directory,
            kind,
            report.title,
            format.extension,
            report.created
        )
        try {
            when (format) {
                BomExportFormat.XLSX -> file.outputStream().use { BomXlsx.write(report, it) }
                BomExportFormat.PDF -> pdf(context, report, file)
            }
            // Checks that writing produced a non-empty file, not just that it returned.
            check(file.isFile && file.length() > 0) { "Файл отчёта не создан" }
        } catch (error: Throwable) {
            // Catching Throwable removes the partial file on any failure, errors included, and the
            // failure is then rethrown to the caller.
            file.delete(); throw error
        }
        return file
    }

    private fun pdf(context: Context, report: BomReport, out: File) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = Typeface.createFromAsset(context.assets, FONT_ASSET)
        // The measuring callback sets the requested size before measuring, so each width matches
        // the size the text is later drawn at.
        val pages = BomPdfLayout.create(report) { value, size ->
            paint.textSize = size; paint.measureText(value)
        }
        val document = PdfDocument()
        try {
            // PDF page numbers start at 1, hence pageIndex + 1.
            pages.forEachIndexed { pageIndex, bomPage ->
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(BomPdfLayout.WIDTH, BomPdfLayout.HEIGHT, pageIndex + 1).create()
                )
                // finishPage runs in finally so every started page is closed before the next
                // startPage or the final write.
                try {
                    page.canvas.drawColor(Color.WHITE)
                    bomPage.operations.forEach { operation ->
                        when (operation) {
                            is BomPdfText -> {
                                // Colour and size are set for each operation because all drawing
                                // shares one Paint.
                                paint.color = operation.color
                                paint.textSize = operation.size
                                page.canvas.drawText(operation.text, operation.x, operation.y, paint)
                            }
                            is BomPdfRect -> {
                                paint.color = operation.color
                                page.canvas.drawRect(
                                    operation.x,
                                    operation.y,
                                    operation.x + operation.width,
                                    operation.y + operation.height,
                                    paint
                                )
                            }
                        }
                    }
                } finally { document.finishPage(page) }
            }
            // The document is written only after all pages are finished.
            out.outputStream().use { document.writeTo(it) }
        } finally { document.close() }
    }

    fun share(context: Context, report: BomReport, file: File, format: BomExportFormat) {
        val uri = FieldMedia.exportUri(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = format.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, report.title)
            putExtra(Intent.EXTRA_TITLE, report.title)
            // Putting the URI in clipData as well as the extra lets the read-grant flag reach the
            // receiving app.
            clipData = ClipData.newRawUri(report.title, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Поделиться ведомостью"))
    }
}
