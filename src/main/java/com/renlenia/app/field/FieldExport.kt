/*
 * Builds shareable exports of a field card: a plain-text report, a ZIP archive that can be
 * imported back, an annotated PNG of one page, and a multi-page PDF. report turns the card's
 * marks, materials table and saved calculations into text, and pdf reuses that text as its closing
 * section after drawing each page with its marks. zip writes a readme, the encoded card and each
 * attachment; importZip unpacks such an archive into a staging folder, checks its entries against
 * the decoded card, then copies attachments into the store. share hands a finished file to a
 * chooser with read access to its URI.
 */
package com.renlenia.app.field

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.renlenia.app.bom.BomCsv
import com.renlenia.app.bom.BomEngine
import com.renlenia.app.bom.MaterialCatalogData
import com.renlenia.app.bom.MaterialItem
import com.renlenia.app.bom.PaintMode
import com.renlenia.app.bom.displayUnit
import com.renlenia.app.bom.fmt
import com.renlenia.app.bom.massText
import com.renlenia.app.bom.show
import com.renlenia.app.export.ExportIdentity
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.DateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min

object FieldExport {
    /**
     * Cap of 100 MiB (104,857,600 bytes), checked against the estimated archive size on export and
     * against total decompressed bytes on import.
     */
    private const val ZIP_LIMIT = 100L * 1024L * 1024L

    /**
     * Every export goes into the same cache subfolder; kind and detail default to the card label
     * and the title, and png overrides both.
     */
    private fun target(context: Context, ext: String, doc: FieldDocument, kind: String = "Карточка", detail: String = doc.title): File =
        ExportIdentity.newFile(File(context.cacheDir, "renlenia_field_share"), kind, detail, ext)

    /**
     * Text is built in a fixed order: header, marks per asset and page, the materials statement
     * only when the rows CSV has data, saved calculations, then the footer line.
     */
    fun report(doc: FieldDocument, catalog: List<MaterialItem>): String = buildString {
        appendLine("МЕРОЛАД · ${doc.title}")
        appendLine(DateFormat.getDateTimeInstance().format(Date(doc.updated)))
        if (doc.note.isNotBlank()) appendLine(doc.note)
        doc.assets.forEach { a ->
            appendLine()
            appendLine(a.name)
            // toSortedMap orders pages ascending; numbering restarts at 1 on each page, as in png
            // and pdf, and pages are shown 1-based.
            doc.marks.filter { it.assetId == a.id }.groupBy { it.page }.toSortedMap().forEach { (page, list) ->
                appendLine("Страница ${page + 1}")
                a.scales[page]?.let { s -> appendLine("Масштаб задан по отрезку ${fmt(s.metres)} м. Размеры по чертежу — предварительная оценка; проверьте контрольный размер и единство масштаба.") }
                list.forEachIndexed { i, mark -> appendLine("${i + 1}. ${FieldPainter.description(mark, a)}") }
            }
        }
        // size > 1 treats the first table row as a header, so a CSV holding only a header produces
        // no materials section.
        val hasRows = BomCsv.table(doc.rowsCsv).size > 1
        if (hasRows) {
            appendLine(); appendLine("ВЕДОМОСТЬ МАТЕРИАЛОВ")
            val imported = BomCsv.rows(doc.rowsCsv, catalog)
            val byId = catalog.associateBy { it.id }
            val valid = imported.mapNotNull { it.row }
            // results is index-aligned with valid; a calculation that throws becomes null, so that
            // row prints "не определена" instead of aborting the report.
            val results = valid.map { row -> runCatching { BomEngine.calculate(byId.getValue(row.catalogId), row) }.getOrNull() }
            // Rows that failed to import are listed by their source line before the valid rows.
            imported.filter { it.error != null }.forEach { appendLine("Строка ${it.line}: ${it.error}") }
            valid.forEachIndexed { index, row ->
                val item = byId.getValue(row.catalogId)
                val result = results[index]
                val title = MaterialCatalogData.title(item, row)
                val qty = "${fmt(row.quantity)} ${displayUnit(row.unit)}"
                val len = row.length?.let { " · ${fmt(it)} м/шт" }.orEmpty()
                appendLine("${index + 1}. $title: $qty$len")
                appendLine("Масса: ${result?.kg?.let(::massText) ?: "не определена"}; окраска: ${result?.paintArea?.let { "${it.show()} м²" } ?: "не определена / не выбрана"}")
                // With a null result this prints just "; ".
                appendLine("${result?.massQuality.orEmpty()}; ${result?.notes?.joinToString("; ").orEmpty()}")
                appendLine(result?.source ?: item.source)
            }
            // Totals get the same aligned valid/results lists plus the parsed packages; the
            // covered/required counts printed below come from here.
            val total = BomEngine.totals(valid, results, BomCsv.packages(doc.packagesCsv))
            appendLine("Нетто: ${total.mass.known?.let(::massText) ?: "не определено"} · ${total.mass.covered}/${total.mass.required} строк")
            appendLine("Окраска: ${total.paint.known?.let { "${it.show()} м²" } ?: "не определена / не выбрана"} · ${total.paint.covered}/${total.paint.required} строк")
            // The incomplete marker appears when mass is incomplete or any row failed to import,
            // even if the mass of the valid rows is complete.
            if (!total.mass.complete || imported.any { it.error != null }) appendLine("НЕПОЛНЫЙ ИТОГ")
            // The profile-area note appears only when some painted row uses a catalog item flagged
            // approximateSurface; byId[...] tolerates a missing id here.
            if (valid.any { row -> row.paint != PaintMode.NONE && byId[row.catalogId]?.approximateSurface == true }) appendLine("Площадь профилей — оценка идеализированного сечения, без радиусов и уклонов.")
            if (total.paint.required > 0 && !total.paint.complete) appendLine("НЕПОЛНЫЙ ИТОГ ОКРАСКИ")
            if (total.packageCount > 0) appendLine("Грузовые места: ${total.packageCount}; объём: ${total.shippingM3?.let { "${fmt(it)} м³" } ?: "не определён"}; брутто: ${total.grossKg?.let(::massText) ?: "не определено"}")
            total.warnings.forEach { appendLine(it) }
            // Each link that FieldMath.stale reports gets a warning, with its row index shown
            // 1-based.
            doc.links.filter { FieldMath.stale(doc, it) }.forEach {
                appendLine("Строка ${it.row + 1}: масштаб/замер изменён после переноса количества. Обновите строку.")
            }
        }
        doc.calculations.forEach { appendLine(); appendLine(it.title); appendLine(it.report) }
        appendLine()
        appendLine("Сделано в Меролад")
    }

    /**
     * The URI is set both as EXTRA_STREAM and as ClipData, together with
     * FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read it; the chooser title depends
     * on an image/ MIME prefix.
     */
    fun share(context: Context, file: File, mime: String) {
        val uri = FieldMedia.exportUri(context, file)
        context.startActivity(Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri("Меролад", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { Intent.createChooser(it, if (mime.startsWith("image/")) "Поделиться картинкой с размерами" else "Отправить карточку") })
    }

    /**
     * The size check runs before anything is written: attachment lengths plus the largest allowed
     * card plus 4,096 bytes for the readme, so 90 MiB of attachments pass only if
     * FieldCodec.MAX_BYTES + 4,096 fits in the remaining 10 MiB.
     */
    fun zip(context: Context, store: FieldStore, doc: FieldDocument): File {
        val assetBytes = doc.assets.sumOf { store.assetFile(it.fileKey).length() }
        // Room for card.csv and the readme on top of the attachments
        require(assetBytes + (FieldCodec.MAX_BYTES + 4_096L) <= ZIP_LIMIT) { "Архив карточки больше 100 МБ" }
        val output = target(context, "zip", doc)
        // Any failure, such as a missing attachment or a write error, deletes the partial archive
        // and rethrows.
        runCatching {
            ZipOutputStream(output.outputStream()).use { zip ->
                zip.setComment("Сделано в Меролад")
                // Entry names written here are exactly the ones importZip accepts: the readme,
                // card.csv and assets/<fileKey>.
                zip.putNextEntry(ZipEntry("О_карточке.txt"))
                zip.write(("Карточка: ${doc.title}\n\nСделано в Меролад\n\nДля продолжения работы загрузите этот архив в разделе «Карточки» Меролада.\ncard.csv и assets содержат данные карточки и исходные вложения.\n").toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("card.csv"))
                zip.write(FieldCodec.encode(doc).toByteArray())
                zip.closeEntry()
                doc.assets.forEach { asset ->
                    val source = store.assetFile(asset.fileKey)
                    // A missing attachment aborts the export, since importZip rejects archives
                    // whose assets differ from the card.
                    require(source.isFile) { "Отсутствует вложение: ${asset.name}" }
                    zip.putNextEntry(ZipEntry("assets/${asset.fileKey}"))
                    // Each attachment copy is capped at FieldMedia.MAX_MEDIA, the same per-entry
                    // limit importZip applies to assets.
                    source.inputStream().use { FieldMedia.copyLimited(it, zip, FieldMedia.MAX_MEDIA.toLong()) }
                    zip.closeEntry()
                }
            }
        }.onFailure { output.delete(); throw it }
        return output
    }

    /**
     * Unpacks every entry into a staging folder with per-entry and total size limits, decodes
     * card.csv, requires the entry set to match the card, then copies attachments into the store.
     * On failure, every file this call created in the store is deleted; the staging folder is
     * removed in all cases.
     */
    @Throws(FileNotFoundException::class, CharacterCodingException::class, FileSystemException::class)
    fun importZip(store: FieldStore, input: InputStream, preserveIdentity: Boolean = false): FieldDocument {
        // created lists only files this call placed in the store, so a rollback never touches
        // files that were there before.
        val staging = File(store.root, FieldRules.id() + ".import-dir").apply { mkdirs() }
        val created = mutableListOf<File>()
        return try {
            val imported = linkedSetOf<String>()
            var total = 0L
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Rejects directories, duplicate names (add returns false) and more than 22
                    // entries in total.
                    require(!entry.isDirectory && imported.add(entry.name) && imported.size <= 22) { "Лишние или повторные файлы в архиве" }
                    // && binds tighter than ||, so FieldRules.validFile is applied only to names
                    // under assets/, checked after the prefix is stripped.
                    require(entry.name == "card.csv" || entry.name == "О_карточке.txt" ||
                        entry.name.startsWith("assets/") && FieldRules.validFile(entry.name.removePrefix("assets/"))) { "Неизвестный путь в архиве" }
                    val destination = File(staging, entry.name.removePrefix("assets/"))
                    var fileBytes = 0L
                    // Per-entry byte limits: the card gets FieldCodec.MAX_BYTES, the readme 4,096
                    // and each asset FieldMedia.MAX_MEDIA.
                    val limit = when (entry.name) {
                        "card.csv" -> FieldCodec.MAX_BYTES.toLong()
                        "О_карточке.txt" -> 4_096L
                        else -> FieldMedia.MAX_MEDIA.toLong()
                    }
                    destination.outputStream().use { out ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            fileBytes += read
                            total += read
                            // The check runs after counting but before writing, so a 16 KiB read
                            // that crosses a limit throws without any of it reaching disk.
                            require(fileBytes <= limit && total <= ZIP_LIMIT) { "Архив превышает допустимый размер" }
                            out.write(buffer, 0, read)
                        }
                    }
                    zip.closeEntry()
                }
            }
            val csv = File(staging, "card.csv").also { require(it.isFile) { "В архиве нет карточки" } }
            // Strict decoding: malformed UTF-8 throws CharacterCodingException instead of being
            // replaced.
            val doc = FieldCodec.decode(Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(csv.readBytes())).toString())
            // The entries must equal card.csv plus one assets/ entry per card asset; the readme is
            // optional and no extra files are allowed.
            require(imported - "О_карточке.txt" == setOf("card.csv") + doc.assets.map { "assets/${it.fileKey}" }) { "Состав вложений не совпадает с карточкой" }
            val assets = doc.assets.map { asset ->
                val key = if (preserveIdentity) asset.fileKey else FieldRules.id() + if (asset.kind == FieldAssetKind.PDF) ".pdf" else ".jpg"
                val target = store.assetFile(key)
                // An existing target is neither overwritten nor added to created.
                if (!target.exists()) { File(staging, asset.fileKey).copyTo(target); created += target }
                // For PDF assets the stored sizes are reconciled against the copied file's real
                // page sizes and the pages that have scales, then the asset is verified.
                val checked = asset.copy(fileKey = key, sizes = if (asset.kind == FieldAssetKind.PDF)
                    FieldPdfImport.reconcile(asset.sizes, FieldMedia.pdfSizes(target), asset.scales.keys) else asset.sizes)
                FieldMedia.verify(store, checked)
                checked
            }
            val now = System.currentTimeMillis()
            // A non-preserving import gets a new id, fresh timestamps and a title cut to 170
            // characters plus an import suffix.
            if (preserveIdentity) doc.copy(assets = assets) else doc.copy(
                id = FieldRules.id(), title = (doc.title.take(170) + " · импорт"),
                created = now, updated = now, assets = assets,
            )
        } catch (e: Throwable) { created.forEach { it.delete() }; throw e } finally { staging.deleteRecursively() }
    }

    /**
     * Renders one page, draws its marks on it and appends a wrapped text legend underneath, at
     * most 100 marks per page.
     */
    fun png(context: Context, store: FieldStore, doc: FieldDocument, asset: FieldAsset, page: Int): File {
        val marks = doc.marks.filter { it.assetId == asset.id && it.page == page }
        require(marks.size <= 100) { "Для PNG — до 100 подписей на странице. Используйте PDF." }
        val bitmap = FieldMedia.render(store, asset, page, 1600)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
        // The legend is at least 1,000 px wide; lines wrap to that width minus a 24 px margin on
        // each side.
        val legendWidth = max(1_000, bitmap.width)
        val lines = buildList {
            add(doc.title); add("${asset.name} · страница ${page + 1}")
            if (asset.kind == FieldAssetKind.PDF) add("Размеры по масштабу чертежа: предварительная оценка.")
            marks.forEachIndexed { i, mark -> add("${i + 1}. ${FieldPainter.description(mark, asset)}") }
            add("Сделано в Меролад")
        }.flatMap { wrap(it, paint, (legendWidth - 48).toFloat()) }
        // Pixel budget for the ARGB_8888 output: a 1600×1200 render with 20 lines needs 1600 ×
        // (1200 + 100 + 840) = 3,424,000 pixels, well under 24,000,000.
        if (legendWidth.toLong() * (bitmap.height + 100 + lines.size * 42) > 24_000_000L) {
            bitmap.recycle()
            throw IllegalArgumentException("Для PNG слишком много текста. Используйте PDF.")
        }
        // If this allocation fails, the rendered bitmap is recycled here because the finally below
        // has not been entered yet.
        val output = try {
            Bitmap.createBitmap(legendWidth, bitmap.height + 100 + lines.size * 42, Bitmap.Config.ARGB_8888)
        } catch (e: Throwable) { bitmap.recycle(); throw e }
        try {
            val file = target(context, "png", doc, "Разметка", "${doc.title}_${asset.name}_страница_${page + 1}")
            runCatching {
                val canvas = Canvas(output); canvas.drawColor(Color.WHITE)
                // A render narrower than the legend is centred, and marks are drawn in a
                // translated canvas at the render's size so they line up with it.
                val left = ((legendWidth - bitmap.width) / 2f)
                canvas.drawBitmap(bitmap, left, 0f, null)
                canvas.save(); canvas.translate(left, 0f); FieldPainter.draw(canvas, marks, asset, page, bitmap.width.toFloat(), bitmap.height.toFloat(), 28f); canvas.restore()
                // Legend baselines start 50 px below the image and step 42 px, within the 100 +
                // 42-per-line height reserved above.
                lines.forEachIndexed { i, line -> canvas.drawText(line, 24f, bitmap.height + 50f + i * 42, paint) }
                // check turns a false result from compress into a failure, which deletes the file.
                file.outputStream().use { check(output.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            }.onFailure { file.delete(); throw it }
            return file
        } finally { bitmap.recycle(); output.recycle() }
    }

    // Breaks text into lines that fit the width, preferring to break at a space
    private fun wrap(text: String, paint: Paint, width: Float): List<String> = buildList {
        var rest = text
        // Empty text still yields one empty line, so blank report lines advance y in pdf.
        if (rest.isEmpty()) add("")
        while (rest.isNotEmpty()) {
            // coerceAtLeast(1) keeps the loop moving when even a single character is wider than
            // the limit.
            var count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            // Falls back to the last space at or before count, ignoring index 0: "abc def" with
            // count 5 breaks at 3, giving "abc", and trimStart leaves "def".
            if (count < rest.length) rest.lastIndexOf(' ', count).takeIf { it > 0 }?.let { count = it }
            add(rest.take(count)); rest = rest.drop(count).trimStart()
        }
    }

    /**
     * Lays out A4 pages of 595×842 points with 36-point margins. Each asset contributes page 0
     * plus every page that has marks, deduplicated through the set and sorted.
     */
    fun pdf(context: Context, store: FieldStore, doc: FieldDocument, catalog: List<MaterialItem>): File {
        val pages = doc.assets.flatMap { asset -> (setOf(0) + doc.marks.filter { it.assetId == asset.id }.map { it.page }).sorted().map { asset to it } }
        require(pages.size <= 60) { "Для одного PDF — до 60 страниц с изображениями. Разделите карточку." }
        val output = target(context, "pdf", doc)
        val document = PdfDocument()
        var pageNo = 0
        var page: PdfDocument.Page? = null
        var y = 36f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 11f; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
        // Stamps the footer with the page number and closes the open page; it does nothing when no
        // page is open.
        fun finish() { page?.let { it.canvas.drawText("Сделано в Меролад · $pageNo", 36f, 815f, paint); document.finishPage(it) }; page = null }
        // Closes the current page first, since PdfDocument keeps only one page open at a time.
        fun start() { finish(); pageNo++; page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNo).create()); y = 36f }
        // Wraps to 523 points (595 − 2 × 36), opens a new page once y passes 785, draws at y +
        // textSize and advances 16 points per line.
        fun line(text: String) = wrap(text, paint, 523f).forEach { if (page == null || y > 785f) start(); page!!.canvas.drawText(it, 36f, y + paint.textSize, paint); y += 16f }
        try {
            runCatching {
                start(); line("МЕРОЛАД · ${doc.title}"); line(DateFormat.getDateTimeInstance().format(Date(doc.updated)))
                pages.forEach { (asset, number) ->
                    if (y + 430f > 785f) start()
                    line("${asset.name} · страница ${number + 1}")
                    val bitmap = FieldMedia.render(store, asset, number, 1600)
                    try {
                        // Fits the image into a 523×370 box while keeping its aspect ratio:
                        // 1600×1200 gives min(0.327, 0.308) = 0.308, about 493×370.
                        val scale = min(523f / bitmap.width, 370f / bitmap.height)
                        val target = RectF(36f, y, 36f + bitmap.width * scale, y + bitmap.height * scale)
                        page!!.canvas.drawBitmap(bitmap, null, target, null)
                        page!!.canvas.save(); page!!.canvas.translate(target.left, target.top); FieldPainter.draw(page!!.canvas, doc.marks, asset, number, target.width(), target.height(), 10f); page!!.canvas.restore()
                        y = target.bottom + 16f
                    } finally { bitmap.recycle() }
                    if (asset.kind == FieldAssetKind.PDF) line("Измерения по чертежу — оценка по заданному масштабу. Проверьте контрольный размер.")
                    doc.marks.filter { it.assetId == asset.id && it.page == number }.forEachIndexed { i, mark -> line("${i + 1}. ${FieldPainter.description(mark, asset)}") }
                }
                // The report starts on a new page, and finish closes the last page before writeTo;
                // the document is closed in finally either way.
                start(); report(doc, catalog).lineSequence().forEach { line(it) }; finish()
                output.outputStream().use { document.writeTo(it) }
            }.onFailure { output.delete(); throw it }
        } finally { document.close() }
        return output
    }
}
