/*
 * Holds the in-memory list of field measurement documents shared by screens, backed by FieldStore
 * on disk. Loading runs once in init, and create, put and remove require ready first. Each put
 * changes the Compose state at once and launches a disk save. Saves, synced applies and removals
 * take one mutex, so disk writes run one at a time. The unsaved set, the per-id writes counter and
 * pending let the UI show save status and busy work.
 */
package com.renlenia.app.field

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renlenia.app.server.LocalSyncRemovals
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Переживает смену экрана, но не процесс. */
class FieldWorkspace private constructor(context: Context) {
    /**
     * Only the application context is kept, since this object outlives screens.
     */
    val context: Context = context.applicationContext
    val store = FieldStore(this.context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. State is changed on the
     * main thread, and only store calls move to IO.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var documents by mutableStateOf<List<FieldDocument>>(emptyList()); private set
    var ready by mutableStateOf(false); private set
    var error by mutableStateOf("")
    var pending by mutableStateOf(0)
    var activeId by mutableStateOf<String?>(null)
    /**
     * unsaved holds ids whose in-memory version is not yet confirmed on disk. retry re-puts them.
     */
    private val mutex = Mutex(); private var unsaved by mutableStateOf(emptySet<String>())
    /**
     * Per-id count of put saves that have been launched but not finished. saving() reads it.
     */
    private var writes by mutableStateOf(emptyMap<String, Int>())
    /**
     * Plain set touched only from the main thread. Its ids block edits while their removal runs.
     */
    private val deleting = mutableSetOf<String>()

    init {
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { store.load() }
                // ready becomes true even when some files failed to read. The failure messages
                // only go to error.
                documents = loaded.first; ready = true
                if (loaded.second.isNotEmpty()) error = "Некоторые карточки не прочитаны. Исходные файлы сохранены.\n" +
                    loaded.second.joinToString("\n")
            } catch (error: Exception) { this@FieldWorkspace.error = error.message ?: "Не удалось открыть замеры" }
        }
    }

    fun document(id: String) = documents.firstOrNull { it.id == id }
    fun canEdit(id: String) = id !in deleting && document(id) != null
    fun create(title: String): FieldDocument {
        check(ready); check(documents.size < 500) { "Не более 500 карточек" }
        return FieldRules.newDocument(title).also { put(it); activeId = it.id }
    }

    fun put(doc: FieldDocument) {
        check(ready); check(doc.id !in deleting) { "Карточка удаляется" }; FieldCodec.encode(doc)
        // Время правки не раньше создания, прежней правки и текущего момента.
        val now = maxOf(doc.updated, maxOf(doc.created, System.currentTimeMillis()))
        val latest = doc.copy(updated = now)
        // The list stays sorted newest first after every change.
        documents = (documents.filterNot { it.id == latest.id } + latest).sortedByDescending { it.updated }
        unsaved = unsaved + latest.id; pending++
        writes = writes + (latest.id to (writes.getOrDefault(latest.id, 0) + 1))
        scope.launch {
            try {
                // The id leaves unsaved only if memory still equals the written version. A newer
                // put keeps it unsaved until that put's own save finishes.
                mutex.withLock { withContext(Dispatchers.IO) { store.save(latest) }; if (document(latest.id) == latest) unsaved = unsaved - latest.id }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                this@FieldWorkspace.error =
                    "Не сохранено: ${error.message ?: "ошибка записи"}. Повторите сохранение."
            } finally { pending--; writes = writes + (latest.id to (writes.getOrDefault(latest.id, 1) - 1)) }
        }
    }

    /**
     * Применяет входящую версию, только если локальная карточка совпадает с ожидаемой.
     * Версия становится видимой лишь после успешной записи на диск.
     */
    suspend fun applySynced(doc: FieldDocument, expected: FieldDocument?): Boolean = mutex.withLock {
        // Ожидаемая база должна совпадать с текущей и быть уже записанной.
        if (document(doc.id) != expected || (expected != null && (!saved(doc.id) || saving(doc.id)))) return false
        // The cap applies only to new documents from sync. Replacing an existing one is always
        // allowed.
        check(documents.size < 500 || expected != null) { "Не более 500 карточек" }
        // The write comes before any state change, so a thrown save leaves the list untouched.
        withContext(Dispatchers.IO) { store.save(doc) }
        // Пока шла запись, карточку могли изменить.
        if (document(doc.id) != expected) return false
        documents = (documents.filterNot { it.id == doc.id } + doc).sortedByDescending { it.updated }
        unsaved = unsaved - doc.id; true
    }

    /**
     * Unknown or deleting ids are ignored without error.
     */
    fun update(id: String, change: (FieldDocument) -> FieldDocument) { if (id !in deleting) document(id)?.let { put(change(it)) } }
    /**
     * Each retry goes through put again, so updated moves forward and a new save starts.
     */
    fun retry() { documents.filter { it.id in unsaved && it.id !in deleting }.forEach { put(it) } }
    fun saved(id: String) = document(id) != null && id !in unsaved
    fun saving(id: String) = writes.getOrDefault(id, 0) > 0

    fun remove(id: String) {
        // deleting.add returns false for an id already being removed, so a second call does
        // nothing.
        check(ready); require(FieldRules.validId(id)); if (!deleting.add(id)) return; pending++
        scope.launch {
            try {
                mutex.withLock {
                    // Метка удаления записывается до удаления файла.
                    withContext(Dispatchers.IO) {
                        // If mark returns false, check throws. The catch then sets error and the
                        // file is not deleted.
                        check(LocalSyncRemovals.mark(context, "measure", id))
                        store.delete(id)
                    }
                    // Memory changes only after both IO steps succeed.
                    documents = documents.filterNot { it.id == id }
                    unsaved = unsaved - id
                    if (activeId == id) activeId = null
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                this@FieldWorkspace.error = error.message ?: "Карточка не удалена"
            } finally { deleting.remove(id); pending-- }
        }
    }

    fun copy(id: String) {
        document(id)?.let {
            // Throws at the 500 cap before put runs.
            check(documents.size < 500)
            val copied = it.copied("${it.title} — копия", System.currentTimeMillis())
            put(copied); activeId = copied.id
        }
    }

    /** Фоновая операция учитывается в pending, её ошибка попадает в error. */
    fun task(action: suspend () -> Unit) {
        // pending rises before the launch, so the UI shows busy at once.
        pending++
        scope.launch {
            try { action() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                this@FieldWorkspace.error = error.message ?: "Операция не выполнена"
            } finally { pending-- }
        }
    }

    companion object {
        /**
         * Double-checked locking in get creates only one instance even when called from several
         * threads.
         */
        @Volatile private var instance: FieldWorkspace? = null
        // Один экземпляр на процесс.
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: FieldWorkspace(context).also { instance = it } }
    }
}
