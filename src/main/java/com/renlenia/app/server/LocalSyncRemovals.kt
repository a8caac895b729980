/*
 * Keeps per-owner flags that mark a measurement or document as removed locally. Each flag is
 * stored under an "owner:kind:id" key in its own private preferences file. mark finds the owner;
 * hidden reads the flag; restore clears it.
 */
package com.renlenia.app.server

import android.content.Context

object LocalSyncRemovals {
    private fun prefs(context: Context) = context.getSharedPreferences("renlenia_local_sync_removals_v1", Context.MODE_PRIVATE)

    fun mark(context: Context, kind: String, id: String): Boolean {
        val source = context.getSharedPreferences(if (kind == "measure") "renlenia_measurement_sync_v2" else "renlenia_document_sync_v1", Context.MODE_PRIVATE)
        // The owner is the item's recorded origin if there is one, otherwise the current lease
        // owner. If neither exists, nothing is written and true is returned.
        val owner = source.getString("origin:$id", null) ?: (ServiceAccessStore(context).lease()?.ownerId ?: return true)
        return prefs(context).edit().putBoolean("$owner:$kind:$id", true).commit()
    }

    fun hidden(context: Context, owner: String, kind: String, id: String) = prefs(context).getBoolean("$owner:$kind:$id", false)

    fun restore(context: Context, owner: String, kind: String, id: String) {
        // The flag is removed only when it is set; a failed commit throws.
        if (hidden(context, owner, kind, id)) check(prefs(context).edit().remove("$owner:$kind:$id").commit())
    }
}
