/*
 * Keeps each field document as one CSV card in the app's private files directory and writes it
 * through AtomicFile, so a failed write leaves the previous card readable. load collects ids from
 * the card names and decodes each card as strict UTF-8. A bad card adds an "id: message" entry to
 * the problem list and does not stop the load. The file also provides a composable accessor for
 * the shared workspace.
 */
package com.renlenia.app.field

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

class FieldStore(context: Context) {
    val root = File(context.filesDir, "renlenia_field").apply { mkdirs() }
    val assets = File(root, "assets").apply { mkdirs() }
    val camera = File(root, "camera").apply { mkdirs() }
    private val cards = File(root, "cards").apply { mkdirs() }
    fun assetFile(key: String): File { require(FieldRules.validFile(key)); return File(assets, key) }
    fun load(): Pair<List<FieldDocument>, List<String>> {
        val loaded = mutableListOf<FieldDocument>(); val problems = mutableListOf<String>()
        // Stripping .bak and .new still yields the id of a card left only under a backup or
        // temporary name. distinct then drops the repeated ids.
        val ids = cards.listFiles().orEmpty().map { it.name.removeSuffix(".bak").removeSuffix(".new").removeSuffix(".csv") }.filter(FieldRules::validId).distinct()
        ids.forEach { id ->
            try {
                // REPORT makes malformed UTF-8 throw instead of being replaced.
                // FieldCodec.MAX_BYTES is passed as the read limit.
                val text = AtomicFile(File(cards, "$id.csv")).openRead().use { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(FieldMedia.readBytes(it, FieldCodec.MAX_BYTES))).toString() }
                val document = FieldCodec.decode(text)
                // A card whose decoded id differs from its file name is listed as a problem and is
                // not loaded.
                require(document.id == id); loaded += document
            } catch (e: Exception) { problems += "$id: ${e.message ?: "Ошибка чтения"}" }
        }
        // Newest first, by updated.
        return loaded.sortedByDescending { it.updated } to problems
    }
    fun save(doc: FieldDocument) {
        val bytes = FieldCodec.encode(doc).toByteArray(Charsets.UTF_8)
        val file = AtomicFile(File(cards, "${doc.id}.csv")); val stream = file.startWrite()
        // On failure the partial write is discarded and the error is rethrown to the caller.
        runCatching { stream.write(bytes); file.finishWrite(stream) }
            .onFailure { file.failWrite(stream); throw it }
    }
    fun delete(id: String) { require(FieldRules.validId(id)); AtomicFile(File(cards, "$id.csv")).delete() }
}

/**
 * Keyed on the application context, so recompositions reuse one FieldWorkspace.get result.
 */
@Composable fun rememberFieldWorkspace(): FieldWorkspace { val applicationContext = LocalContext.current.applicationContext; return remember(applicationContext) { FieldWorkspace.get(applicationContext) } }
