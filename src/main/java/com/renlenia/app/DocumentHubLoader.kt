package com.renlenia.app

import android.content.SharedPreferences

import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.server.AutoSyncPolicy
import com.renlenia.app.server.DocumentLedger

/** Lists the owner's saved Bill of Materials documents for the document hub. */
internal fun loadHubDocuments(
    workspace: BomWorkspace,
    documents: DocumentLedger,
    owner: String,
    prefs: SharedPreferences,
): List<HubDocument> {
    // Keeps only documents whose recorded origin matches this owner; entries without personal data
    // are dropped too. Order follows workspace.savedDocuments; no sorting happens here.
    return workspace.savedDocuments
        .filter { AutoSyncPolicy.ownerMatches(documents.origin(it.first), owner) }
        .mapNotNull { document ->
            workspace.personal.read(document.first) ?: return@mapNotNull null
            // The current workspace document is skipped while it is still empty and has no server base.
            val meaningless = document.first == workspace.documentId &&
                workspace.rows.isEmpty() &&
                workspace.packages.isEmpty() &&
                documents.base(document.first) == null
            // A fresh empty document never reaches the hub, so opening the app leaves no blank
            // entry.
            if (meaningless) return@mapNotNull null
            // Updated is the later of last edit and last open; a missing open time reads as zero.
            HubDocument(
                id = document.first,
                kind = "bom",
                title = document.second,
                hint = "Ведомость",
                updated = maxOf(
                    workspace.personal.updated(document.first),
                    // Last time this owner opened the document.
                    prefs.getLong("opened:$owner:${document.first}", 0L),
                ),
            )
        }
}
