/*
 * Round-trips field cards through FieldExport's zip archive against a real FieldStore, under
 * Robolectric with native graphics so a real JPEG can be encoded. Each test builds a one-photo
 * card with photoCard. It then either exports and reimports that card, or feeds importZip faulty
 * archives hand-built with zipOf. Afterwards it counts the store's asset files to see which
 * imports left files behind.
 */
package com.renlenia.app.field

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FieldExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = FieldStore(context)

    /**
     * Writes a 40 × 30 JPEG to the cache and registers it as a PHOTO asset in the store. It then
     * adds one NOTE mark at the centre of page 0 of that asset.
     */
    private fun photoCard(): FieldDocument {
        val jpg = File(context.cacheDir, "photo.jpg")
        jpg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val asset = FieldMedia.fromFile(store, jpg, FieldAssetKind.PHOTO, "Фото")
        return FieldRules.newDocument("Рама").copy(assets = listOf(asset), marks = listOf(FieldMark(FieldRules.id(), asset.id, 0, FieldMarkKind.NOTE, listOf(FieldPoint(0.5, 0.5)), "угол")))
    }

    /**
     * Every call overwrites the same cache file and writes the entries in the order given.
     */
    private fun zipOf(vararg entries: Pair<String, ByteArray>) = File(context.cacheDir, "test.zip").also { file ->
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }

    @Test
    fun archiveOpensAsNewCardOrKeepsItsIdentityForSync() {
        val doc = photoCard()
        val zip = FieldExport.zip(context, store, doc)
        val imported = zip.inputStream().use { FieldExport.importZip(store, it) }
        // A plain import makes a new card: a new id, the import suffix on the title and new asset
        // file keys, with the mark labels kept.
        assertNotEquals(doc.id, imported.id)
        assertEquals("Рама · импорт", imported.title)
        assertNotEquals(doc.assets[0].fileKey, imported.assets[0].fileKey)
        assertEquals(doc.marks.map { it.label }, imported.marks.map { it.label })
        // Counted after the plain import, so the next assertions show that an identity-keeping
        // import returns an equal card and adds no asset files.
        val files = store.assets.list()!!.size
        assertEquals(doc, zip.inputStream().use { FieldExport.importZip(store, it, preserveIdentity = true) })
        assertEquals(files, store.assets.list()!!.size)
    }

    @Test
    fun archiveWithForeignPathsOrMissingAttachmentsIsRefused() {
        val doc = photoCard()
        val files = store.assets.list()!!.size
        // A valid card entry next to an entry whose name climbs out of the target directory.
        val foreign = zipOf("card.csv" to FieldCodec.encode(doc).toByteArray(), "../evil.txt" to byteArrayOf(1))
        assertThrows(IllegalArgumentException::class.java) { foreign.inputStream().use { FieldExport.importZip(store, it) } }
        val missing = zipOf("card.csv" to FieldCodec.encode(doc).toByteArray())
        assertEquals("Состав вложений не совпадает с карточкой", assertThrows(IllegalArgumentException::class.java) { missing.inputStream().use { FieldExport.importZip(store, it) } }.message)
        assertEquals(files, store.assets.list()!!.size)
        // Neither refusal may leave a temporary import directory in the store root.
        assertEquals(emptyList<String>(), store.root.list()!!.filter { it.endsWith(".import-dir") })
    }
}
