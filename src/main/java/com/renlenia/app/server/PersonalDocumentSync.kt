/*
 * Synchronizes one account's personal bill-of-materials and timesheet documents with the server in
 * both directions. After checking that both workspaces are idle and that the server still reports
 * the same account, it merges local ids and server ids into one id-to-kind map. It then visits
 * each id in sorted order and asks FieldSyncDecision whether to leave it, upload it, download it
 * or treat it as a conflict. DocumentLedger keeps the revision and content hash of the last agreed
 * version of each id, and each of those later decisions is based on it. Conflicts keep both
 * versions: the local one is stored and uploaded under a new copy id before the server version
 * replaces it.
 */
package com.renlenia.app.server

import android.content.Context
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldSyncAction
import com.renlenia.app.field.FieldSyncDecision
import com.renlenia.app.timesheet.TimesheetWorkspace
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PersonalDocumentSync {
    /**
     * Returns a summary of the counts. Failures surface as IllegalStateException from the checks
     * or as ServerHttpError. When deferConflicts is set, conflicts are passed to onConflict and
     * skipped, except for ids in resolving. Ids in resolving are processed even if they are also
     * in blocked.
     */
    suspend fun run(
        context: Context,
        client: ServerClient,
        bom: BomWorkspace,
        times: TimesheetWorkspace,
        owner: String,
        sendBom: Boolean,
        sendTime: Boolean,
        deferConflicts: Boolean = false,
        resolving: Set<String> = emptySet(),
        blocked: Set<String> = emptySet(),
        allowDownload: (String, String) -> Boolean = { _, _ -> true },
        onConflict: (SyncConflict) -> Unit = {},
        progress: (String) -> Unit,
    ): String {
        // Documents are read and hashed below, so any write still in flight would make the hash
        // describe a state that is about to change.
        check(bom.ready && times.ready && bom.writes == 0 && times.pending == 0 && !times.dirty) {
            "Дождитесь сохранения ведомости и табелей"
        }
        val ledger = DocumentLedger(context, owner)
        client.bindMeasurementOwner(owner)
        val me = withContext(Dispatchers.IO) { client.me() }
        check(me.getString("id") == owner) { "Аккаунт изменился. Войдите снова." }
        // A JSON null comes back from optString as the text "null", so that text counts as no
        // company, just as a blank value does.
        val company = me.optString("activeCompanyId").takeIf { it.isNotBlank() && it != "null" }
        client.bindDocumentCompany(company)
        bom.archiveCurrent()
        val remoteDocs = withContext(Dispatchers.IO) { listPersonalDocuments(client) }
        // Indexes server documents by id. A repeated id keeps only its last entry.
        val remote = LinkedHashMap<String, JSONObject>()
        for (i in 0 until remoteDocs.length()) {
            val document = remoteDocs.getJSONObject(i)
            remote[document.getString("id")] = document
        }
        // Maps each id to its kind. Only ids in uploadable may be sent when a local copy exists.
        val local = LinkedHashMap<String, String>()
        val uploadable = linkedSetOf<String>()
        if (sendTime && ClientFeatures.enabled("timesheet") && !ClientFeatures.readOnly) times.sheets.forEach {
            local[it.id] = "timesheet"
            uploadable += it.id
        }
        if (sendBom && ClientFeatures.enabled("bom") && !ClientFeatures.readOnly) {
            bom.savedDocuments.forEach {
                local[it.first] = "bom"
                bom.openDocument(it.first)
                // A saved document is left out of uploads only when its id equals the workspace's
                // documentId and it has no rows, no packages and no ledger base.
                if (it.first != bom.documentId || bom.rows.isNotEmpty() || bom.packages.isNotEmpty() || ledger.base(it.first) != null) {
                    uploadable += it.first
                }
            }
        }
        // Server documents of the enabled kinds take part in the sync as well.
        remote.forEach { (id, doc) ->
            val kind = doc.getString("kind")
            // `&&` binds tighter than `||`, so a server document joins only when its own kind was
            // requested. Because this runs after the local passes, the server's kind replaces the
            // local one for the same id.
            if (kind == "bom" && sendBom || kind == "timesheet" && sendTime) local[id] = kind
        }
        var sent = 0
        var received = 0
        var conflicts = 0

        // Sorting by id makes the processing order the same on every run.
        for ((id, kind) in local.toSortedMap()) {
            if (id in blocked && id !in resolving) continue
            val current = documentNow(times, bom, id, kind)
            val remoteDoc = remote[id]
            // Documents the user removed locally are not brought back.
            if (current == null && LocalSyncRemovals.hidden(context, owner, kind, id)) continue
            // Local documents that are not selected for upload are left alone.
            if (current != null && id !in uploadable) continue
            // Skips documents whose ledger origin belongs to a different owner.
            if (current != null && !AutoSyncPolicy.ownerMatches(ledger.origin(id), owner)) continue
            // Any synchronized document present on this profile is no longer a
            // local removal candidate.
            if (current != null) {
                ledger.claim(id)
                LocalSyncRemovals.restore(context, owner, kind, id)
            }
            // Rechecked on every pass because earlier iterations write documents into the
            // workspaces.
            check(bom.writes == 0 && times.pending == 0 && !times.dirty) {
                "Документ ещё сохраняется. Повторите синхронизацию."
            }
            progress("Синхронизируем «${current?.optString("title") ?: remoteDoc?.optString("title")}»…")
            val currentHash = current?.let(DocumentCodec::hash)
            val base = ledger.base(id)
            // A document present on both sides with no ledger base is fetched in full. That way
            // identical content can be detected instead of reported as a conflict. The fetched
            // copy is reused if a download follows.
            val fetchedRemote = if (
                current != null && remoteDoc != null && base == null
            ) withContext(Dispatchers.IO) {
                client.personalDocument(id, remoteDoc.getInt("revision"))
                    .getJSONObject("document")
            } else null
            val alreadyEqual = fetchedRemote != null && DocumentCodec.hash(fetchedRemote) == currentHash
            when (FieldSyncDecision.decide(
                localHash = currentHash,
                baseHash = base?.optString("hash"),
                baseRevision = base?.getInt("revision"),
                remoteRevision = remoteDoc?.getInt("revision"),
                sameRemoteContent = alreadyEqual,
            )) {
                FieldSyncAction.CURRENT -> {
                    if (current != null && remoteDoc != null) {
                        // Records a base so the next run has a revision and hash to compare
                        // against.
                        ledger.save(id, remoteDoc.getInt("revision"), currentHash!!)
                    }
                }
                FieldSyncAction.UPLOAD -> {
                    try {
                        // A base revision of 0 marks a document the ledger has never seen synced.
                        val saved = sendDocument(context, client, current!!, base?.getInt("revision") ?: 0)
                        ledger.save(id, saved.getInt("revision"), currentHash!!)
                        sent++
                    } catch (error: ServerHttpError) {
                        // Only a plain 409 with deferral enabled is reported and skipped. Account
                        // or company changes and any other status abort the whole run. The ledger
                        // is left untouched, so the next run sees the same conflict again.
                        if (error.status != 409 ||
                            error.code in setOf("account_changed", "company_changed") ||
                            !deferConflicts
                        ) {
                            throw error
                        }
                        onConflict(SyncConflict(kind, id, current!!.getString("title")))
                        continue
                    }
                }
                FieldSyncAction.DOWNLOAD -> {
                    // Overwriting an existing local document needs the caller's consent. A
                    // document with no local copy is downloaded without asking here.
                    if (current != null && !allowDownload(kind, id)) continue
                    downloadDocument(
                        fetchedRemote, current, id, kind, ledger, remoteDoc,
                        client, allowDownload, times, bom,
                    )
                    received++
                }
                FieldSyncAction.CONFLICT -> {
                    if (deferConflicts && id !in resolving) {
                        onConflict(SyncConflict(kind, id, current!!.getString("title")))
                        continue
                    }
                    val currentMarker = currentHash!!
                    // A copy id recorded by an earlier run is reused. Otherwise a fresh UUID is
                    // recorded before anything is written, so a run that fails later still finds
                    // the same copy id instead of creating a second copy.
                    val copyId = ledger.conflict(id, currentMarker)
                        ?: UUID.randomUUID().toString().also { ledger.pending(id, currentMarker, it) }
                    val existingCopy = documentNow(times, bom, copyId, kind)
                    val copy = existingCopy ?: JSONObject(current!!.toString()).put("id", copyId)
                        .put("title", current.getString("title").take(165) + " · конфликт")
                    if (existingCopy == null) {
                        check(applyDownloadedDocument(allowDownload, times, bom, copy)) { "Не удалось сохранить конфликтную копию" }
                    }
                    // A copy new to the server is sent with base revision 0; one a failed run
                    // already uploaded, with its recorded revision.
                    val savedCopy = sendDocument(context, client, copy, ledger.base(copyId)?.getInt("revision") ?: 0)
                    // Gives the copy its own base, so later runs treat it as an ordinary synced
                    // document.
                    ledger.save(copyId, savedCopy.getInt("revision"), DocumentCodec.hash(copy))
                    sent++
                    conflicts++
                    downloadDocument(fetchedRemote, current, id, kind, ledger, remoteDoc, client, allowDownload, times, bom)
                    received++
                    ledger.clear(id)
                    // Unlike deferred conflicts, this report carries copyId because the conflict
                    // has been resolved into two documents.
                    onConflict(SyncConflict(kind, id, current!!.getString("title"), copyId))
                }
            }
        }
        // Opening every saved document and saving copies changed the workspace's document list.
        bom.refreshDocuments()

        // A resolved conflict adds one to each of the three counts.
        return "Отправлено: $sent · получено: $received · конфликтных копий: $conflicts. " +
            "Ведомости доступны в списке ниже; обе версии при конфликте сохраняются."
    }

    /**
     * Returns null when the id has no local document. Timesheets are encoded from memory, the open
     * BOM document comes from the workspace, and other BOM documents are read from storage.
     */
    private suspend fun documentNow(times: TimesheetWorkspace, bom: BomWorkspace, id: String, kind: String) =
        if (kind == "timesheet") {
            times.sheets.find { it.id == id }?.let(DocumentCodec::encode)
        } else if (id == bom.documentId) {
            bom.document()
        } else withContext(Dispatchers.IO) { bom.personal.read(id) }

    /**
     * Acts as a compare-and-set. It returns false when consent is refused or when local content no
     * longer matches expectedCurrent. A null expectedCurrent expects no local document.
     */
    private suspend fun applyDownloadedDocument(
        allowDownload: (String, String) -> Boolean,
        times: TimesheetWorkspace,
        bom: BomWorkspace,
        document: JSONObject,
        expectedCurrent: JSONObject? = null,
    ): Boolean {
        // Replacing an existing local document needs the caller's permission.
        if (expectedCurrent != null &&
            !allowDownload(document.getString("kind"), document.getString("id"))
        ) return false
        // Any kind other than timesheet is handled as a BOM document.
        return when (document.getString("kind")) {
            "timesheet" -> times.applySynced(
                DocumentCodec.decode(document),
                expectedCurrent?.let(DocumentCodec::decode),
            )
            else -> {
                val id = document.getString("id")
                if (id == bom.documentId) {
                    bom.applyDocument(document, expectedCurrent?.let(DocumentCodec::hash))
                } else {
                    // Write only while the stored copy still matches the expected one.
                    val current = withContext(Dispatchers.IO) {
                        bom.personal.read(id)?.let(DocumentCodec::hash)
                    }
                    // If both hashes are null, meaning no stored document and none expected, the
                    // save goes ahead. If something was stored in the meantime, it is not
                    // overwritten.
                    if (current != expectedCurrent?.let(DocumentCodec::hash)) return false
                    withContext(Dispatchers.IO) { bom.personal.save(document) }
                    bom.refreshDocuments()
                    true
                }
            }
        }
    }

    private suspend fun sendDocument(
        context: Context,
        client: ServerClient,
        document: JSONObject,
        baseRevision: Int,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The random name lets runs that overlap in time avoid sharing a file. The finally block
        // deletes the file whether or not the request succeeds.
        val file = File(context.cacheDir, "${UUID.randomUUID()}.document.json")
        try {
            file.writeText(document.toString())
            client.savePersonalDocument(document, baseRevision, file)
        } finally {
            file.delete()
        }
    }

    private suspend fun downloadDocument(
        prefetched: JSONObject?,
        current: JSONObject?,
        id: String,
        kind: String,
        ledger: DocumentLedger,
        remote: JSONObject?,
        client: ServerClient,
        allowDownload: (String, String) -> Boolean,
        times: TimesheetWorkspace,
        bom: BomWorkspace,
    ) {
        // Without a prefetched copy, the server revision listed earlier is fetched, so remote must
        // be non-null on this path.
        val document = prefetched ?: withContext(Dispatchers.IO) {
            client.personalDocument(id, remote!!.getInt("revision")).getJSONObject("document")
        }
        check(applyDownloadedDocument(allowDownload, times, bom, document, current)) {
            "Документ изменён во время загрузки. Ваши изменения сохранены; повторите синхронизацию."
        }
        // The applied document is read back and hashed, rather than the downloaded JSON. The next
        // run compares this recorded hash against documentNow's output in the same form.
        val applied = documentNow(times, bom, id, kind)!!
        ledger.save(id, remote!!.getInt("revision"), DocumentCodec.hash(applied))
    }
}
