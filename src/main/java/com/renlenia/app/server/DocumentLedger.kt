package com.renlenia.app.server

import android.content.Context

import org.json.JSONObject

class DocumentLedger(context: Context, val owner: String) {
    private val prefs = context.getSharedPreferences("renlenia_document_sync_v1", Context.MODE_PRIVATE)
    fun claim(id: String) {
        if (origin(id) == null) check(prefs.edit().putString("origin:$id", owner).commit())
    }

    fun origin(id: String): String? = prefs.getString("origin:$id", null)
    fun base(id: String): JSONObject? = prefs.getString("$owner:$id", null)?.let(::JSONObject)
    fun conflict(id: String, hash: String): String? =
        prefs.getString("conflict:$owner:$id", null)?.let(::JSONObject)?.takeIf { it.optString("hash") == hash }?.optString("copyId")

    fun pending(id: String, hash: String, copyId: String) {
        check(prefs.edit().putString("conflict:$owner:$id", JSONObject().put("hash", hash).put("copyId", copyId).toString()).commit())
    }

    fun clear(id: String) = prefs.edit().remove("conflict:$owner:$id").commit().let {}

    fun save(id: String, revision: Int, hash: String) {
        check(prefs.edit().putString("origin:$id", owner).putString("$owner:$id", JSONObject().put("revision", revision).put("hash", hash).toString()).commit()) { "Не удалось сохранить состояние синхронизации" }
    }
}
