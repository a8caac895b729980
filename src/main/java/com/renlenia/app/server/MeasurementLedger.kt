/*
 * Records, in shared preferences, which owner first claimed each measurement id, the last synced
 * revision and hash per owner, and a pending conflict copy per owner. Keys are "origin:id",
 * "owner:id" and "conflict:owner:id".
 */
package com.renlenia.app.server

import android.content.Context

import org.json.JSONObject

open class MeasurementLedger(context: Context, val owner: String, name: String = "renlenia_measurement_sync_v2") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    fun claim(id: String) {
        // The first owner to claim an id keeps it; a later claim by another owner leaves the
        // origin unchanged.
        if (origin(id) == null) check(prefs.edit().putString("origin:$id", owner).commit())
    }

    fun origin(id: String): String? = prefs.getString("origin:$id", null)
    fun base(id: String): JSONObject? = prefs.getString("$owner:$id", null)?.let(::JSONObject)
    /**
     * Returns the copy id only when the stored hash equals the given one, so a changed hash yields
     * null, as if no conflict existed.
     */
    fun conflict(id: String, hash: String): String? =
        prefs.getString("conflict:$owner:$id", null)?.let(::JSONObject)?.takeIf { it.optString("hash") == hash }?.optString("copyId")

    fun pendingConflict(id: String, hash: String, copyId: String) {
        check(prefs.edit().putString("conflict:$owner:$id", JSONObject().put("hash", hash).put("copyId", copyId).toString()).commit())
    }

    fun clearConflict(id: String) = prefs.edit().remove("conflict:$owner:$id").commit().let {}

    fun save(id: String, revision: Int, hash: String) {
        // Unlike claim, this overwrites the origin with this owner. Origin and base are committed
        // together or the call throws.
        check(prefs.edit().putString("origin:$id", owner).putString("$owner:$id", JSONObject().put("revision", revision).put("hash", hash).toString()).commit()) { "Не удалось сохранить состояние синхронизации" }
    }
}
