/*
 * Keeps the list of timesheets in Compose state and mirrors it to one file in app storage through
 * AtomicFile. The single instance from get loads that file on a main-thread scope. add, update,
 * updateHours and remove change the in-memory list at once, then persist queues a background write
 * of a snapshot. Every file write, whether from persist or applySynced, runs under one mutex, so
 * the writes happen one after another. Failures are reported through error, except where check or
 * require throw.
 */
package com.renlenia.app.timesheet

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renlenia.app.export.ExportIdentity
import com.renlenia.app.server.LocalSyncRemovals
import com.renlenia.app.tables.TableData
import com.renlenia.app.tables.TableFiles
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TimesheetWorkspace(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * AtomicFile keeps a ".bak" copy while a write is in progress, and openRead restores it, so
     * load also treats an existing backup as saved data.
     */
    private val file = AtomicFile(File(context.filesDir, FILE_NAME))
    /**
     * Serializes all file writes and makes the check-then-write in applySynced atomic with respect
     * to persist.
     */
    private val mutex = Mutex()

    /**
     * Always replaced with a new list and never mutated in place, so Compose sees each change and
     * persist can compare snapshots by equality.
     */
    var sheets by mutableStateOf(emptyList<Timesheet>())
        private set
    var requestedId by mutableStateOf<String?>(null)
    var ready by mutableStateOf(false)
        private set
    /**
     * Counts persist coroutines that have been launched but have not yet finished; it is
     * decremented in their finally block.
     */
    var pending by mutableStateOf(0)
        private set
    var error by mutableStateOf("")
    /**
     * Set by every persist call and cleared only by a write whose snapshot still equals the
     * current sheets.
     */
    var dirty by mutableStateOf(false)
        private set

    /**
     * If loading fails, ready stays false, so the mutating methods fail their check and retry
     * launches load again.
     */
    suspend fun load() {
        try {
            val decoded = withContext(Dispatchers.IO) {
                // No saved file and no backup copy: start with an empty list
                if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                    return@withContext emptyList<Timesheet>()
                }
                file.openRead().use { TimesheetCodec.decode(String(TableData.limited(it, TABLE_BYTES))) }
            }
            // These assignments run on the caller's dispatcher after the IO read, which is the
            // main dispatcher when launched from get.
            sheets = decoded
            ready = true
            error = ""
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            this.error = "Не удалось прочитать табели: ${error.message}"
        }
    }
    /**
     * Returns true only when the file was written and the state now holds value; every skipped
     * case returns false.
     */
    suspend fun applySynced(value: Timesheet, expected: Timesheet?): Boolean = mutex.withLock {
        // Sync is applied only after the stored sheets were read, when no local write is queued or
        // unsaved and the stored sheet still equals expected, so a remote value never overwrites a
        // newer local edit.
        if (!ready || pending > 0 || dirty || sheets.firstOrNull { it.id == value.id } != expected) return@withLock false
        TimesheetRules.validate(value)
        val next = if (expected != null) {
            sheets.map { if (it.id == value.id) value else it }
        } else {
            // A new synced sheet obeys the same cap as add.
            require(sheets.size < MAX_SHEETS)
            sheets + value
        }
        // Writes directly under the held lock instead of calling persist, so the file already
        // holds the synced value when true is returned.
        withContext(Dispatchers.IO) {
            val stream = file.startWrite()
            try {
                stream.write(TimesheetCodec.encode(next).toByteArray())
                file.finishWrite(stream)
            } catch (error: Throwable) {
                file.failWrite(stream)
                throw error
            }
        }
        // The sheets may have been edited while the file was written: an edit of this sheet wins
        // and its queued save overwrites the file; other edits get the synced sheet and are saved
        // again.
        if (sheets.firstOrNull { it.id == value.id } != expected) return@withLock false
        if (pending > 0) {
            // Example: while the file was written, another sheet B was edited, so pending is 1.
            // The synced value is merged into the list containing that edit, and persist rewrites
            // both.
            sheets = if (expected != null) sheets.map { if (it.id == value.id) value else it } else sheets + value
            persist()
        } else sheets = next
        true
    }

    /**
     * Only replaces an existing id; new sheets must go through add.
     */
    fun update(s: Timesheet) {
        check(ready)
        TimesheetRules.validate(s)
        require(sheets.any { it.id == s.id })
        sheets = sheets.map { if (it.id == s.id) s else it }
        persist()
    }
    fun updateHours(sheetId: String, personId: String, day: Int, text: String) {
        // error here is the standard function, so a missing sheetId throws instead of setting the
        // error text.
        val current = sheets.firstOrNull { it.id == sheetId } ?: error("Табель не найден")
        val next = current.put(personId, day, text)
        // Nothing is written when put returns an equal sheet, for example when the same text is
        // entered again.
        if (next != current) update(next)
    }

    fun add(s: Timesheet) {
        check(ready)
        require(sheets.size < MAX_SHEETS) { "Не более $MAX_SHEETS табелей" }
        TimesheetRules.validate(s)
        sheets += s
        persist()
    }

    fun remove(id: String) {
        check(ready)
        // The sheet is dropped only after its removal was recorded for sync; otherwise it stays in
        // the list.
        if (LocalSyncRemovals.mark(context, "timesheet", id)) {
            sheets = sheets.filterNot { it.id == id }
            persist()
        } else error = "Не удалось сохранить удаление. Табель остался на устройстве."
    }

    /** Writes the sheet as .xlsx to the share folder and opens the share chooser; failures go to error. */
    suspend fun share(context: Context, sheet: Timesheet) {
        try {
            val file = withContext(Dispatchers.IO) {
                val file = ExportIdentity.newFile(File(context.cacheDir, "renlenia_field_share"), "Табель", sheet.title, "xlsx")
                try {
                    file.outputStream().use { TimesheetXlsx.write(sheet, it) }
                } catch (error: Throwable) {
                    // Deletes a partly written file before rethrowing, so no broken export is left
                    // in the cache.
                    file.delete(); throw error
                }
                file
            }
            TableFiles.share(context, file, sheet.title)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            this.error = "Не удалось подготовить Excel: ${error.message}"
        }
    }

    fun retry() {
        // After a failed load this reloads; otherwise it rewrites the current list, which also
        // clears a save error.
        if (ready) persist() else scope.launch { load() }
    }
    private fun persist() {
        // The snapshot is taken at call time. Example: edits A then B queue two writes, and the
        // first one's check below fails because A differs from B.
        val snapshot = sheets.toList()
        pending++
        dirty = true
        scope.launch {
            try {
                mutex.withLock {
                    withContext(Dispatchers.IO) {
                        val text = TimesheetCodec.encode(snapshot)
                        val stream = file.startWrite()
                        try {
                            stream.write(text.toByteArray())
                            file.finishWrite(stream)
                        } catch (error: Throwable) {
                            file.failWrite(stream)
                            throw error
                        }
                    }
                }
                if (snapshot == sheets) {
                    dirty = false
                    error = ""
                }
            }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { this@TimesheetWorkspace.error = "Не удалось сохранить табель: ${error.message}" }
            finally { pending-- }
        }
    }

    companion object {
        private const val FILE_NAME = "renlenia-timesheets-v1.properties"
        private const val TABLE_BYTES = 33554432
        private const val MAX_SHEETS = 30
        @Volatile private var instance: TimesheetWorkspace? = null
        /**
         * Double-checked locking on the volatile field. SupervisorJob keeps one failed write from
         * cancelling the scope, and Main.immediate keeps state changes on the main thread.
         */
        fun get(context: Context): TimesheetWorkspace = instance ?: synchronized(this) {
            instance ?: TimesheetWorkspace(
                context.applicationContext,
                CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            ).also {
                instance = it
                // The load runs once, when the instance is created.
                it.scope.launch { it.load() }
            }
        }
    }
}
