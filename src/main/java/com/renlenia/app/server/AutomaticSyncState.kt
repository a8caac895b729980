/*
 * Keeps one account owner's automatic sync state: a request channel and mutex for whatever runs
 * the sync, Compose-observed status fields, and a list of sync conflicts stored as JSON in shared
 * preferences under a key that includes the owner. Conflicts enter through conflict, which stores
 * them and opens the dialog when none is showing. They leave through resolved, which removes them
 * and hands the dialog to the next one.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class AutomaticSyncState(context: Context, val owner: String) {
    private val prefs =
        context.getSharedPreferences("renlenia_automatic_sync_v1", Context.MODE_PRIVATE)
    /**
     * Conflated, so several request calls made before the channel is read collapse into a single
     * pending signal.
     */
    val requests = Channel<Unit>(Channel.CONFLATED)
    val lock = Mutex()
    var busy by mutableStateOf(false)
    var message by mutableStateOf("Сохранено на устройстве")
    /**
     * Loaded once at construction and afterwards changed only by save, so it mirrors the last
     * committed list.
     */
    var pending by mutableStateOf(read())
        private set
    var dialog by mutableStateOf(pending.firstOrNull())
    var error by mutableStateOf("")

    /**
     * Malformed JSON or a missing field makes the whole list empty rather than throwing.
     */
    private fun read(): List<SyncConflict> = runCatching {
        val array = JSONArray(prefs.getString("conflicts:$owner", "[]"))
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            SyncConflict(item.getString("kind"), item.getString("id"), item.getString("title"))
        }
    }.getOrDefault(emptyList())

    private fun save(value: List<SyncConflict>) {
        val array = JSONArray()
        value.forEach {
            array.put(JSONObject().put("kind", it.kind).put("id", it.id).put("title", it.title))
        }
        // commit writes synchronously, and check throws IllegalStateException on a failed write
        // before pending is updated.
        check(prefs.edit().putString("conflicts:$owner", array.toString()).commit())
        pending = value
    }

    fun conflict(issue: SyncConflict) {
        // A duplicate is matched by kind and id only, so a repeat with a different title is
        // dropped and the stored title stays.
        if (pending.any { it.kind == issue.kind && it.id == issue.id }) return
        save(pending + issue.copy())
        if (dialog == null) dialog = issue.copy()
    }

    fun resolved(issue: SyncConflict) {
        save(pending.filterNot { it.kind == issue.kind && it.id == issue.id })
        // The next waiting conflict, if any, takes the dialog.
        dialog = pending.firstOrNull()
        error = ""
    }

    fun request() {
        requests.trySend(Unit)
    }
}
