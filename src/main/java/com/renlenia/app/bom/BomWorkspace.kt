/*
 * Keeps the app's single bill-of-materials workspace (catalog, rows, cargo packages, favorites and
 * recent materials) as Compose state, backed by SharedPreferences and a personal document store.
 * The companion's get builds one instance on the application context and launches loadBomWorkspace
 * on its main-thread scope. Edits change state at once and launch a background save under the
 * mutex, and writes counts the saves still pending. Switching documents archives the current one
 * and is refused while writes is above zero, so a replacement never overtakes an unsaved edit.
 */
package com.renlenia.app.bom

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.renlenia.app.R
import com.renlenia.app.server.CatalogUpdates
import com.renlenia.app.server.DocumentCodec
import com.renlenia.app.server.ServerClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Preference keys: rows and packages are stored as CSV text, favorites as a string set and recent
 * ids joined by newlines.
 */
private const val KEY_DOCUMENT_ID = "personal_document_id"
private const val KEY_DOCUMENT_TITLE = "personal_document_title"
private const val KEY_CATALOG_HASH = "catalog_snapshot_sha256"
private const val KEY_ROWS = "rows"
private const val KEY_PACKAGES = "packages"
private const val KEY_FAVORITES = "favorites"
private const val KEY_RECENT = "recent"
/**
 * Limits: recent is trimmed to 30, updateSnapshot rejects more than 1000 rows, and toggleFavorite
 * refuses to add past 1000 favorites.
 */
private const val MAX_RECENTS = 30
private const val MAX_ROWS = 1000
private const val MAX_FAVORITES = 1000

class BomWorkspace(
    internal val context: Context,
    private val scope: CoroutineScope
) {
    var catalog by mutableStateOf<List<MaterialItem>>(emptyList())
        private set
    var rows by mutableStateOf<List<BomRow>>(emptyList())
        private set
    var packages by mutableStateOf<List<CargoPackage>>(emptyList())
        private set
    /**
     * Set true only at the end of a successful load; every editing method checks it, so calling
     * one earlier throws IllegalStateException.
     */
    var ready by mutableStateOf(false)
        private set
    /**
     * Failures from load and background saves land here as a message instead of being thrown to
     * the caller.
     */
    var error by mutableStateOf("")
    /**
     * Raised before each save is launched and lowered in its finally block, so it is nonzero from
     * the edit until that write ends, whether it succeeds or fails.
     */
    var writes by mutableStateOf(0)
        private set
    var favorites by mutableStateOf<Set<String>>(emptySet())
        private set
    var recent by mutableStateOf<List<String>>(emptyList())
        private set
    internal val prefs = context.getSharedPreferences("renlenia_bom_v1", Context.MODE_PRIVATE)
    val personal = PersonalBomStore(context)
    internal val importState = MaterialImportState()
    /**
     * A missing stored id yields a fresh UUID, which load then commits so it stays the same on the
     * next start.
     */
    var documentId by mutableStateOf(prefs.getString(KEY_DOCUMENT_ID, null) ?: UUID.randomUUID().toString())
        private set
    var documentTitle by mutableStateOf(prefs.getString(KEY_DOCUMENT_TITLE, "Личная ведомость")!!)
        private set
    var savedDocuments by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    /** No stored server session: the documents live on this phone only. */
    val isOffline: Boolean get() = ServerClient(context).sessionCookie() == null
    /**
     * Raw catalog TSV bytes; they are embedded in document() and copied into every row and package
     * save.
     */
    private var catalogRaw = ByteArray(0)
    /**
     * Hash of the last archived document, so archiving an unchanged document skips the save but
     * still refreshes the list.
     */
    private var lastArchivedHash: String? = null
    private val mutex = Mutex()

    /**
     * Built from in-memory state, so it already includes edits whose saves are still pending; the
     * id map lets the row export look up each row's catalog item.
     */
    fun document(): JSONObject {
        val ids = catalog.associateBy { it.id }
        return DocumentCodec.base(documentId, documentTitle, "bom").put("rowsCsv", BomCsv.exportRows(rows, ids)).put("packagesCsv", BomCsv.exportPackages(packages)).put("catalogTsv", String(catalogRaw, Charsets.UTF_8))
    }

    suspend fun refreshDocuments() { savedDocuments = withContext(Dispatchers.IO) { personal.list() } }

    suspend fun archiveCurrent() {
        check(ready && writes == 0)
        val current = document(); val hash = DocumentCodec.hash(current)
        if (lastArchivedHash != hash) { withContext(Dispatchers.IO) { personal.save(current) }; lastArchivedHash = hash }
        savedDocuments = withContext(Dispatchers.IO) { personal.list() }
    }

    /**
     * Returns false and changes nothing when a save is pending or the current document no longer
     * matches expectedHash. Otherwise it parses and computes everything first, so bad input throws
     * before any write, then saves and commits, and only then swaps the state.
     */
    suspend fun applyDocument(imported: JSONObject, expectedHash: String?): Boolean = mutex.withLock {
        if (writes > 0) return@withLock false
        // A pending change to the current document makes the replacement stale
        if (expectedHash != null && DocumentCodec.hash(document()) != expectedHash) return@withLock false
        DocumentCodec.validateBom(imported)
        val raw = imported.getString("catalogTsv").toByteArray(Charsets.UTF_8)
        val loaded = withContext(Dispatchers.IO) { parseCatalogData(raw) }
        val parsedRows = BomCsv.rows(imported.getString("rowsCsv"), loaded)
        parsedRows.firstOrNull { it.error != null }?.let { throw IllegalArgumentException(it.error) }
        val nextRows = parsedRows.mapNotNull { it.row }
        val nextPackages = BomCsv.packages(imported.getString("packagesCsv"))
        // A row whose catalogId is not in the loaded catalog makes first throw
        // NoSuchElementException, which aborts the apply.
        val results = nextRows.map { r -> BomEngine.calculate(loaded.first { it.id == r.catalogId }, r) }
        // The result is discarded; any exception it throws stops the apply before anything is
        // saved.
        BomEngine.totals(nextRows, results, nextPackages)
        withContext(Dispatchers.IO) {
            personal.save(imported)
            val catalogHash = CatalogUpdates(context).pin(raw)
            // commit returns false when the write fails; check turns that into an exception while
            // the in-memory state is still untouched.
            check(prefs.edit().putString(KEY_CATALOG_HASH, catalogHash).putString(KEY_ROWS, imported.getString("rowsCsv")).putString(KEY_PACKAGES, imported.getString("packagesCsv")).putString(KEY_DOCUMENT_ID, imported.getString("id")).putString(KEY_DOCUMENT_TITLE, imported.getString("title")).commit())
        }
        catalogRaw = raw; catalog = loaded; rows = nextRows; packages = nextPackages; documentId = imported.getString("id"); documentTitle = imported.getString("title"); savedDocuments = withContext(Dispatchers.IO) { personal.list() }; true
    }

    /**
     * Rejects blank titles, titles over 180 characters and control characters below code 32. The
     * hash is taken before archiving, so an edit landing while archiveCurrent is suspended makes
     * applyDocument return false, which becomes the thrown error. The new document reuses the
     * current catalog bytes with header-only row and package tables.
     */
    suspend fun createDocument(title: String) {
        if (title.isBlank() || title.length > 180 || title.any { it.code < 32 }) throw IllegalArgumentException("Укажите название до 180 символов")
        val expected = DocumentCodec.hash(document())
        archiveCurrent()
        val fresh = DocumentCodec.base(UUID.randomUUID().toString(), title.trim(), "bom").put("catalogTsv", String(catalogRaw, Charsets.UTF_8)).put("rowsCsv", BomCsv.encode(listOf(BomCsv.header))).put("packagesCsv", BomCsv.encode(listOf(BomCsv.packageHeader)))
        if (!applyDocument(fresh, expected)) throw IllegalStateException("Ведомость изменилась. Завершите сохранение и повторите.")
    }

    suspend fun openDocument(id: String) {
        archiveCurrent()
        // requireNotNull throws IllegalArgumentException when no stored document has this id.
        val selected = withContext(Dispatchers.IO) { requireNotNull(personal.read(id)) }
        check(applyDocument(selected, null))
    }

    /**
     * A project counts as existing when the saved rows or packages table has more than its header;
     * for example, a header plus two rows gives size 3. Such a project keeps its pinned catalog,
     * or the bundled one if the pin is missing, while an empty workspace takes the latest catalog.
     * Any failure except cancellation sets error and leaves ready false.
     */
    suspend fun load() = try {
        val loaded = withContext(Dispatchers.IO) {
            val updates = CatalogUpdates(context)
            val savedRows = prefs.getString(KEY_ROWS, null)
            val savedPackages = prefs.getString(KEY_PACKAGES, null)
            // An existing project keeps the catalog snapshot it was built with
            val hasProject = (savedRows != null && BomCsv.table(savedRows).size > 1) || (savedPackages != null && BomCsv.table(savedPackages).size > 1)
            val savedHash = prefs.getString(KEY_CATALOG_HASH, null)
            catalogRaw = if (hasProject) savedHash?.let(updates::pinned) ?: updates.bundled() else updates.catalogBytes()
            val nextCatalog = MaterialCatalogData.load(String(catalogRaw, Charsets.UTF_8))
            val parsed = BomCsv.rows(savedRows ?: BomCsv.encode(listOf(BomCsv.header)), nextCatalog)
            parsed.firstOrNull { it.error != null }?.let { throw IllegalArgumentException(context.getString(R.string.ui_restore_error)) }
            // Pins whichever bytes were chosen, including the bundled fallback, so the next load
            // reopens the same snapshot.
            if (hasProject) check(prefs.edit().putString(KEY_CATALOG_HASH, updates.pin(catalogRaw)).commit())
            val nextRows = parsed.mapNotNull { it.row }
            val nextPackages = BomCsv.packages(savedPackages ?: BomCsv.encode(listOf(BomCsv.packageHeader)))
            Triple(nextCatalog, nextRows, nextPackages)
        }
        catalog = loaded.first; rows = loaded.second; packages = loaded.third
        val knownIds = catalog.map { it.id }.toSet()
        // Favorites and recents whose ids are no longer in the catalog are dropped; recent is also
        // deduplicated and capped.
        favorites = (prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()).filter { it in knownIds }.toSet()
        recent = (prefs.getString(KEY_RECENT, "") ?: "").split('\n').filter { it in knownIds }.distinct().take(MAX_RECENTS)
        prefs.edit().putString(KEY_DOCUMENT_ID, documentId).putString(KEY_DOCUMENT_TITLE, documentTitle).commit()
        savedDocuments = withContext(Dispatchers.IO) { personal.list() }
        ready = true
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: context.getString(R.string.ui_read_error) }

    /**
     * Swaps in the latest catalog only for a loaded, empty workspace with no pending saves.
     * Emptiness is checked again after the IO suspensions, since rows may have been added
     * meanwhile, and the result is true only when the swap happened.
     */
    suspend fun applyCatalogIfEmpty(): Boolean = if (!ready || rows.isNotEmpty() || packages.isNotEmpty() || writes > 0) false else mutex.withLock {
        val raw = withContext(Dispatchers.IO) { CatalogUpdates(context).catalogBytes() }
        val loaded = withContext(Dispatchers.IO) { parseCatalogData(raw) }
        if (rows.isNotEmpty() || packages.isNotEmpty()) false else { catalogRaw = raw; catalog = loaded; true }
    }

    /**
     * Each update persists both lists together, pairing the new one with the current other one.
     */
    fun updateRows(value: List<BomRow>) { check(ready); rows = value; persist(value, packages) }
    fun updatePackages(value: List<CargoPackage>) { check(ready); packages = value; persist(rows, value) }
    fun updateSnapshot(nextRows: List<BomRow>, nextPackages: List<CargoPackage>) {
        // Computing every row against the catalog first means an unknown catalogId throws before
        // state changes.
        check(ready); require(nextRows.size <= MAX_ROWS); val results = nextRows.map { BomEngine.calculate(catalog.first { m -> m.id == it.catalogId }, it) }
        BomEngine.totals(nextRows, results, nextPackages); rows = nextRows; packages = nextPackages; persist(nextRows, nextPackages)
    }

    /**
     * Removing always works; adding when 1000 favorites already exist throws
     * IllegalArgumentException.
     */
    fun toggleFavorite(id: String) { check(ready); favorites = if (id in favorites) favorites - id else { require(favorites.size < MAX_FAVORITES) { "В избранном не более 1000 материалов" }; favorites + id }; persistCatalog() }
    /**
     * Moves the id to the front, e.g. recent [a, b, c] after recording b becomes [b, a, c].
     */
    fun recordRecent(id: String) { check(ready); recent = (listOf(id) + recent.filterNot { it == id }).take(MAX_RECENTS); persistCatalog() }

    private fun persistCatalog() {
        // Copies are taken before launching, so later edits do not change what this save writes.
        val favoriteCopy = favorites.toSet(); val recentCopy = recent.toList(); writes += 1
        scope.launch { try { mutex.withLock { if (!withContext(Dispatchers.IO) { persistCatalogPrefs(favoriteCopy, recentCopy) }) throw IllegalStateException("Не удалось сохранить избранное") } } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "" } finally { writes -= 1 } }
    }
    private fun persist(nextRows: List<BomRow>, nextPackages: List<CargoPackage>) {
        // Catalog bytes, id map, document id and title are captured at call time, so the save
        // writes the document as it was when edited.
        val raw = catalogRaw.copyOf(); val ids = catalog.associateBy { it.id }; val id = documentId; val title = documentTitle; writes += 1
        scope.launch { try { mutex.withLock { if (!withContext(Dispatchers.IO) { persistBomWorkspace(raw, id, title, nextRows, ids, nextPackages) }) throw IllegalStateException(context.getString(R.string.ui_save_error)) } } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: context.getString(R.string.ui_save_error) } finally { writes -= 1 } }
    }

    companion object {
        /**
         * The volatile field with the synchronized re-check creates at most one workspace per
         * process.
         */
        @Volatile private var instance: BomWorkspace? = null
        /**
         * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
         * state updates on the main thread.
         */
        fun get(context: Context): BomWorkspace = instance ?: synchronized(this) { instance ?: BomWorkspace(context.applicationContext, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)).also { instance = it; it.scope.launch { loadBomWorkspace(it) } } }
    }
}

/**
 * remember is keyed by the application context, so every composable receives the same singleton.
 */
@Composable
fun rememberBomWorkspace(): BomWorkspace {
    val context = LocalContext.current.applicationContext
    return remember(context) { BomWorkspace.get(context) }
}
