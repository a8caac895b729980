/*
 * Synchronises personal measurement cards both ways between the local field workspace and the
 * server, one card id at a time. `run` fetches the remote list and merges it with the selected
 * local ids. For each id it compares the local content hash and the remote revision with a
 * per-owner ledger baseline, then picks current, upload, download or conflict. `runPush` packs and
 * uploads a card, and `runPull` downloads and applies one. After each successful transfer the
 * ledger stores the revision and hash, which become the baseline for the next run.
 */
package com.renlenia.app.server

import android.content.Context
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldCodec
import com.renlenia.app.field.FieldDocument
import com.renlenia.app.field.FieldExport
import com.renlenia.app.field.FieldRules
import com.renlenia.app.field.FieldSyncAction
import com.renlenia.app.field.FieldSyncDecision
import com.renlenia.app.field.FieldWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object PersonalMeasurementSync {
    suspend fun run(
        context: Context,
        client: ServerClient,
        field: FieldWorkspace,
        bom: BomWorkspace,
        owner: String,
        selected: Set<String>,
        deferConflicts: Boolean = false,
        resolving: Set<String> = emptySet(),
        allowDownload: (String) -> Boolean = { true },
        onConflict: (SyncConflict) -> Unit = {},
        progress: (String) -> Unit
    ): String {
        // The ledger is scoped to `owner`, and the client is bound to the same owner before the
        // list is requested.
        val ledger = MeasurementLedger(context, owner)
        client.bindMeasurementOwner(owner)
        val response = withContext(Dispatchers.IO) { client.personalMeasurements() }
        // `optInt` yields 0 when the field is absent, so a server without the field is rejected
        // before any card is touched.
        if (response.optInt("syncProtocol") < 2) error("Сервер ещё не обновлён для двусторонней синхронизации")
        val remote = response.getJSONArray("items")
            .let { items -> (0 until items.length()).map { items.getJSONObject(it) }.associateBy { it.getString("id") } }
        var sent = 0
        var received = 0
        var unchanged = 0
        var conflicts = 0
        // Remote-only ids take part even if unselected, so new server cards are downloaded;
        // sorting makes the processing order repeatable.
        for (id in (selected + remote.keys).sorted()) {
            val local = field.document(id); val payload = remote[id]
            // Skipped: remote-only ids the user hid locally, local cards not selected, and local
            // cards whose ledger origin does not match this owner.
            if ((local == null && LocalSyncRemovals.hidden(context, owner, "measure", id)) ||
                (local != null && id !in selected) ||
                (local != null && !AutoSyncPolicy.ownerMatches(ledger.origin(id), owner))) continue
            if (local != null) {
                // Runs before the save check below, so these marks stay even if that check then
                // aborts the run.
                ledger.claim(id)
                LocalSyncRemovals.restore(context, owner, "measure", id)
            }
            // Aborts the whole run, not just this card, so the hash is always taken from a fully
            // stored card.
            if (local != null && (!field.saved(id) || field.saving(id) || local.drafts.isNotEmpty())) error("Завершите разметку и дождитесь сохранения «${local.title}»")
            progress("Синхронизируем «${local?.title ?: payload?.optString("title")}»…")
            val localHash = local?.let(::hash); val base = ledger.base(id)
            // The costly content comparison runs only when the first decision is CONFLICT and both
            // sides exist. The decision is then made again with its result.
            var action = FieldSyncDecision.decide(localHash, base?.optString("hash"), base?.getInt("revision"), payload?.getInt("revision"))
            val same = local != null && payload != null && action == FieldSyncAction.CONFLICT &&
                withContext(Dispatchers.IO) { isPersonalMeasurementSame(field, local, payload) }
            action = FieldSyncDecision.decide(localHash, base?.optString("hash"), base?.getInt("revision"), payload?.getInt("revision"), same)
            when (action) {
                // When both sides exist, the baseline is refreshed to the remote revision and the
                // local hash, so the next run starts from an agreed state.
                FieldSyncAction.CURRENT -> if (local != null && payload != null) ledger.save(id, payload.getInt("revision"), localHash!!).also { unchanged++ } else unchanged++
                FieldSyncAction.UPLOAD -> {
                    val document = checkNotNull(local)
                    // Only the uploaded copy gets the newer server timestamp. For example, local
                    // 1000 and remote 1500 upload as 1500; the stored local card keeps 1000.
                    val upload = if (payload != null && document.updated < payload.getLong("sourceUpdated")) {
                        document.copy(updated = payload.getLong("sourceUpdated"))
                    } else {
                        document
                    }
                    // The baseline revision, or 0 for a card never synced, is sent as the expected
                    // revision. A 409 reply below is treated as a change made elsewhere.
                    val expected = base?.getInt("revision") ?: 0
                    try { ledger.save(id, runPush(context, field, bom, client, upload, expected).getInt("revision"), localHash!!); sent++ }
                    catch (error: ServerHttpError) {
                        // Account and company changes are rethrown even though they also arrive as
                        // 409.
                        if (error.status != 409 || error.code in setOf("account_changed", "company_changed")) throw error
                        // In deferred mode the conflict is only reported. The ledger is not
                        // updated, so the next run meets the same conflict again.
                        if (!deferConflicts) {
                            throw IllegalStateException("Замер изменён на другом устройстве. Обе версии сохранены.")
                        }
                        onConflict(SyncConflict("measure", id, document.title))
                    }
                }
                // When a local card exists and `allowDownload` refuses, the card is skipped
                // without being counted.
                FieldSyncAction.DOWNLOAD -> if (payload != null && (local == null || allowDownload(id))) {
                    if (!runPull(context, allowDownload, field, ledger, client, id, payload, local)) error("Замер изменён во время загрузки. Повторите синхронизацию; ваши изменения сохранены.")
                    received++
                }
                FieldSyncAction.CONFLICT -> {
                    val original = checkNotNull(local)
                    val remoteCard = checkNotNull(payload)
                    // Deferred conflicts outside `resolving` are reported and left for a later
                    // run.
                    if (deferConflicts && id !in resolving) {
                        onConflict(SyncConflict("measure", id, original.title))
                        continue
                    }
                    // A copy already recorded for this id and local hash is reused, so a retried
                    // run does not create a second copy.
                    val pending = ledger.conflict(id, localHash!!)
                    val conflictDocument = pending?.let(field::document)
                        ?: original.copied(original.title.take(160) + " · конфликт", System.currentTimeMillis()).also { copy ->
                            check(field.applySynced(copy, null)) { "Не удалось сохранить конфликтную копию" }
                            ledger.pendingConflict(id, localHash, copy.id)
                        }
                    // The copy is pushed with expected revision 0 as a new server record (or with
                    // its recorded revision when a failed run already pushed it), then the remote
                    // original overwrites the local one; the copy keeps the local edits so neither
                    // version is lost.
                    ledger.save(conflictDocument.id, runPush(context, field, bom, client, conflictDocument, ledger.base(conflictDocument.id)?.getInt("revision") ?: 0).getInt("revision"), hash(conflictDocument)); sent++
                    if (!runPull(context, allowDownload, field, ledger, client, id, remoteCard, local)) {
                        // The earlier push is already in the ledger, so a retry reuses that copy
                        // and its revision.
                        error("Копия сохранена, но оригинал снова изменён локально. Повторите синхронизацию.")
                    }
                    // A resolved conflict counts once as a conflict, once as sent and once as
                    // received.
                    ledger.clearConflict(id); conflicts++; received++
                    onConflict(SyncConflict("measure", id, original.title, conflictDocument.id))
                }
            }
        }
        return "Отправлено: $sent · получено: $received · без изменений: $unchanged" + if (conflicts > 0) ". Конфликтных копий: $conflicts. Обе версии сохранены." else ". Замеры доступны на телефоне и в вебе."
    }

    /**
     * The PDF and zip are temporary files, and the nested `finally` blocks delete each one even
     * when a later step throws.
     */
    private suspend fun runPush(context: Context, field: FieldWorkspace, bom: BomWorkspace, client: ServerClient, document: FieldDocument, revision: Int): JSONObject =
        withContext(Dispatchers.IO) {
            val pdf = FieldExport.pdf(context, field.store, document, bom.catalog)
            try {
                val zip = FieldExport.zip(context, field.store, document)
                try { client.savePersonalMeasurement(document.id, document.title, revision, pdf, zip) } finally { zip.delete() }
            } finally { pdf.delete() }
        }

    private suspend fun runPull(context: Context, allowDownload: (String) -> Boolean, field: FieldWorkspace, ledger: MeasurementLedger, client: ServerClient, id: String, remote: JSONObject, local: FieldDocument?): Boolean {
        // A fresh random name stops concurrent pulls from sharing one cache file.
        val archive = File(context.cacheDir, "${FieldRules.id()}.sync.zip")
        return try {
            val downloaded = withContext(Dispatchers.IO) {
                client.personalArchive(id, remote.getInt("revision"), archive)
                archive.inputStream().use { input -> FieldExport.importZip(field.store, input, true) }
            }
            // Throws `IllegalStateException` when the archive holds a different card, so nothing
            // is applied.
            check(downloaded.id == id) { "Сервер вернул другую карточку" }
            // Rechecked after the suspended download because permission may change meanwhile.
            // Returning false leaves the ledger unchanged.
            if (local != null && !allowDownload(id)) return false
            // `local` is passed as the prior version, and `applySynced` may refuse to overwrite;
            // that refusal returns false.
            if (!field.applySynced(downloaded, local)) return false
            ledger.save(id, remote.getInt("revision"), hash(downloaded))
            true
        } finally {
            archive.delete()
        }
    }

    /**
     * Covers only the encoded card text and returns 64 lowercase hex characters; asset bytes are
     * not included.
     */
    fun hash(document: FieldDocument): String =
        MessageDigest.getInstance("SHA-256").digest(FieldCodec.encode(document).toByteArray()).joinToString("") { "%02x".format(it) }

    internal fun fingerprint(field: FieldWorkspace, document: FieldDocument): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val card = FieldCodec.encode(document).toByteArray()
        // `card.csv` maps to null, which stands for the encoded card bytes rather than a file.
        val files = document.assets.map { "assets/${it.fileKey}" to field.store.assetFile(it.fileKey) } + ("card.csv" to null)
        files.sortedBy { it.first }.forEach { (entry, file) ->
            digest.update("$entry\u0000${file?.length() ?: card.size}\u0000".toByteArray())
            if (file == null) digest.update(card) else file.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
