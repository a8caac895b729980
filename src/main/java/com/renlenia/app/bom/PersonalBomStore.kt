/*
 * Stores each JSON document under a directory in filesDir as its own AtomicFile, named by the
 * document's UUID id. save writes a whole document at once and limits documents to 30 and 16 MiB
 * each. read and list load the documents back, and list keeps only those that parse and have a
 * title.
 */
package com.renlenia.app.bom

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.util.UUID

class PersonalBomStore(context: Context) {
    private val dir = File(context.filesDir, "renlenia-personal-boms-v1").apply { mkdirs() }
    private fun file(id: String): AtomicFile {
        // Accepts only ids equal to their parsed UUID's lowercase canonical form. Malformed or
        // uppercase ids throw.
        require(UUID.fromString(id).toString() == id)
        return AtomicFile(File(dir, "$id.json"))
    }
    fun read(id: String): JSONObject? {
        val file = file(id)
        // AtomicFile can restore from a .bak left by an interrupted write, so either file existing
        // counts as present.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        return file.openRead().bufferedReader().use { JSONObject(it.readText()) }
    }
    @Synchronized
    fun save(value: JSONObject) {
        val file = file(value.getString("id"))
        // Overwriting an existing id is always allowed. A new id needs fewer than 30 listed
        // documents.
        require(file.baseFile.exists() || list().size < 30) { "На телефоне не более 30 личных ведомостей" }
        val bytes = value.toString().toByteArray()
        require(bytes.size <= 16 * 1024 * 1024)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (failure: Throwable) {
            file.failWrite(stream)
            throw failure
        }
    }
    fun updated(id: String): Long = file(id).baseFile.lastModified()
    /**
     * Files whose JSON lacks a title, or whose name or JSON is not valid, are dropped from the list.
     */
    fun list(): List<Pair<String, String>> = dir.listFiles().orEmpty().filter { it.name.endsWith(".json") }.mapNotNull {
        val id = it.name.removeSuffix(".json")
        runCatching { read(id)?.getString("title") }.getOrNull()?.let { title -> id to title }
    }
}
