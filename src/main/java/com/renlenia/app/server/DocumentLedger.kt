/*
 * Narrows the measurement ledger to documents under its own storage name and exposes its conflict
 * calls under shorter names.
 */
package com.renlenia.app.server

import android.content.Context

class DocumentLedger(context: Context, owner: String) : MeasurementLedger(context, owner, "renlenia_document_sync_v1") {
    fun pending(id: String, hash: String, copyId: String) = pendingConflict(id, hash, copyId)

    fun clear(id: String) = clearConflict(id)
}
