/*
 * Brings photos and PDFs into a FieldStore and reproduces them later as bitmaps. import copies a
 * content URI to a temporary file under a byte cap, then fromFile either records a PDF's page
 * sizes and copies it, or decodes, orients and downscales a photo and re-encodes it as JPEG. The
 * recorded sizes travel with the FieldAsset. render checks PDF pages against them, and verify
 * re-reads the stored file and requires an exact match. Temporary and half-written files are
 * deleted when a step throws.
 */
package com.renlenia.app.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max

object FieldMedia {
    private const val PHOTO_EDGE = 2400
    const val MAX_MEDIA = 30 * 1024 * 1024
    const val MAX_PHOTO_PIXELS = 100_000_000L
    /**
     * Throws IllegalArgumentException as soon as more than limit bytes have been read.
     */
    fun readBytes(stream: InputStream, limit: Int): ByteArray = ByteArrayOutputStream().also { copyLimited(stream, it, limit.toLong()) }.toByteArray()
    /**
     * Counts bytes as they arrive instead of trusting a declared length. The check runs before
     * write, so output never receives more than limit bytes. Exactly limit bytes passes.
     */
    fun copyLimited(input: InputStream, output: OutputStream, limit: Long): Long {
        val buffer = ByteArray(16 * 1024); var total = 0L
        while (true) {
            val read = input.read(buffer); if (read < 0) break
            total += read; require(total <= limit) { "Файл превышает допустимый размер" }
            output.write(buffer, 0, read)
        }
        return total
    }

    fun import(context: Context, store: FieldStore, uri: Uri, kind: FieldAssetKind, name: String): FieldAsset {
        // The finally block deletes this file whether fromFile returns or throws.
        val temp = File(store.root, "${FieldRules.id()}.import")
        try {
            // requireNotNull turns a null stream from the resolver into IllegalArgumentException.
            requireNotNull(context.contentResolver.openInputStream(uri)).use { input -> temp.outputStream().use { output -> copyLimited(input, output, MAX_MEDIA.toLong()) } }
            return fromFile(store, temp, kind, name)
        } finally { temp.delete() }
    }

    fun fromFile(store: FieldStore, source: File, kind: FieldAssetKind, name: String): FieldAsset {
        // The range 1..MAX_MEDIA rejects empty files as well as files over 31,457,280 bytes.
        require(source.isFile && source.length() in 1..MAX_MEDIA) { "Файл пуст или больше 30 МБ" }
        // Photos always get .jpg because they are re-encoded below, whatever their source format.
        val fileKey = "${FieldRules.id()}${if (kind == FieldAssetKind.PDF) ".pdf" else ".jpg"}"
        val destination = store.assetFile(fileKey)
        try {
            val sizes = if (kind == FieldAssetKind.PDF) {
                // pdfSizes runs first, so a PDF that cannot be opened or has a bad page count
                // fails before any bytes reach destination.
                pdfSizes(source).also { source.inputStream().use { input -> destination.outputStream().use { output -> copyLimited(input, output, MAX_MEDIA.toLong()) } } }
            } else {
                val bitmap = photo(source, PHOTO_EDGE, applyExif = true)
                try {
                    // check fails when compress returns false, and the catch below then deletes
                    // the partial file.
                    destination.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
                    listOf(FieldSize(bitmap.width, bitmap.height))
                } finally { bitmap.recycle() }
            }
            // The asset id comes from a separate id call than the file key. The name is cut to 180
            // characters, and a blank name falls back to a default per kind.
            return FieldAsset(FieldRules.id(), fileKey, name.take(180).ifBlank { if (kind == FieldAssetKind.PDF) "Чертёж.pdf" else "Фото" }, kind, sizes)
        } catch (error: Throwable) { destination.delete(); throw error }
    }

    fun pdfSizes(file: File): List<FieldSize> {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The renderer owns the descriptor only once it has been constructed
        val renderer = try { PdfRenderer(descriptor) } catch (error: Throwable) { descriptor.close(); throw error }
        return renderer.use {
            // Zero pages or more than 500 fails here, and use still closes the renderer.
            require(renderer.pageCount in 1..500) { "PDF должен содержать 1–500 страниц и открываться без пароля" }
            (0 until renderer.pageCount).map { renderer.openPage(it).use { page -> FieldSize(page.width, page.height) } }
        }
    }

    private fun photo(file: File, edge: Int, applyExif: Boolean): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // The pixel count is computed as Long because, for example, 50,000 × 50,000 = 2.5 billion
        // overflows Int.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= MAX_PHOTO_PIXELS) { "Не удалось открыть изображение или оно слишком большое" }
        // Subsample by powers of two until the image is at most twice the target edge
        var sample = 1
        // Example with edge 2400: for an 8000×6000 photo the threshold is 4800. A sample of 1
        // gives 8000, which is too large, and 2 gives 4000, so sample = 2.
        while (max(bounds.outWidth, bounds.outHeight) / sample > edge * 2) sample *= 2
        val raw = requireNotNull(BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 })) { "Изображение не читается" }
        val oriented = if (!applyExif) raw else Matrix().apply {
            // An unreadable Exif block is treated as normal orientation.
            when (runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f); ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            }
        }.let { if (it.isIdentity) raw else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, it, true).also { turned -> if (turned != raw) raw.recycle() } }
        // Capped at 1.0 so small images are never enlarged. Example: 4000×3000 gives 0.6, which
        // yields 2400×1800.
        val scale = minOf(1.0, edge.toDouble() / max(oriented.width, oriented.height))
        if (scale >= 1.0) return oriented
        // maxOf(1, …) stops a very thin image from collapsing to zero pixels.
        val width = maxOf(1, (oriented.width * scale).toInt()); val height = maxOf(1, (oriented.height * scale).toInt())
        return Bitmap.createScaledBitmap(oriented, width, height, true).also { scaled -> if (scaled != oriented) oriented.recycle() }
    }

    fun render(store: FieldStore, asset: FieldAsset, page: Int, edge: Int = PHOTO_EDGE): Bitmap {
        require(page in asset.sizes.indices)
        val file = store.assetFile(asset.fileKey); require(file.isFile) { "Вложение отсутствует. Восстановите карточку из архива." }
        // Stored photos were already oriented at import, so Exif is not applied again.
        if (asset.kind == FieldAssetKind.PHOTO) return photo(file, edge, applyExif = false)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = try { PdfRenderer(descriptor) } catch (error: Throwable) { descriptor.close(); throw error }
        return renderer.use {
            renderer.openPage(page).use { document ->
                require(asset.sizes[page] == FieldSize(document.width, document.height)) { "Размер страницы изменился: проверьте исходный PDF" }
                // Unlike photos, this scale is not capped, so small pages are enlarged. Example: a
                // 612×792 page at edge 2400 becomes 1854×2400.
                val scale = edge.toDouble() / max(document.width, document.height)
                val bitmap = Bitmap.createBitmap(maxOf(1, (document.width * scale).toInt()), maxOf(1, (document.height * scale).toInt()), Bitmap.Config.ARGB_8888)
                // The page is drawn over a white fill, so transparent areas of the PDF appear
                // white.
                try { bitmap.eraseColor(Color.WHITE); document.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) } catch (error: Throwable) { bitmap.recycle(); throw error }
                bitmap
            }
        }
    }

    fun verify(store: FieldStore, asset: FieldAsset) {
        val file = store.assetFile(asset.fileKey); require(file.isFile && file.length() in 1..MAX_MEDIA) { "Вложение пусто или больше 30 МБ" }
        val sizes = if (asset.kind == FieldAssetKind.PDF) pdfSizes(file) else {
            // Only the header is decoded here, so no pixel memory is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= MAX_PHOTO_PIXELS) { "Изображение слишком большое или повреждено" }
            listOf(FieldSize(bounds.outWidth, bounds.outHeight))
        }
        // List equality compares the page count and each width and height in order.
        require(sizes == asset.sizes) { "Вложение не соответствует данным карточки" }
    }

    /**
     * getUriForFile throws IllegalArgumentException if the file is not under a path configured for
     * this authority.
     */
    fun cameraUri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.renlenia.field", file)
    fun exportUri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.renlenia.field", file)
}
