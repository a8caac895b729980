/*
 * Persists one project as JSON through an AtomicFile in app storage. load returns a default
 * project when neither the file nor its backup exists, and otherwise decodes at most
 * WorkshopCodec.MAX_BYTES. save encodes and writes atomically, calling failWrite on any exception.
 * A process-wide mutex keeps the two from overlapping.
 */
package com.renlenia.app.workshop

import android.content.Context
import android.util.AtomicFile
import com.renlenia.app.field.FieldMedia
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorkshopStore(context: Context) {
    private val dir = File(context.filesDir, "native-workshop-v2").apply { mkdirs() }
    private val file = AtomicFile(File(dir, "project.json"))

    suspend fun load(): WorkshopProject = mutex.withLock {
        withContext(Dispatchers.IO) {
        // The .bak file also counts, since AtomicFile restores a backup left by an interrupted
        // write when openRead is called.
        if (!file.baseFile.exists() && !File(dir, "project.json.bak").exists()) return@withContext WorkshopProject()
        val text = file.openRead().use { FieldMedia.readBytes(it, WorkshopCodec.MAX_BYTES).toString(Charsets.UTF_8) }
            WorkshopCodec.decode(text)
        }
    }

    suspend fun save(project: WorkshopProject) {
        // NonCancellable lets a started save finish even if the caller is cancelled, so
        // cancellation cannot stop the write halfway.
        withContext(NonCancellable) {
        mutex.withLock {
        withContext(Dispatchers.IO) {
            val bytes = WorkshopCodec.encode(project).toByteArray(Charsets.UTF_8)
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream)
                throw error
            }
        }
        }
        }
    }

    companion object {
        // Один мьютекс на процесс: загрузка и сохранение не должны
        // одновременно работать с файлом проекта.
        private val mutex = Mutex()
    }
}
