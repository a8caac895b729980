/*
 * Stores calculation results of all tools in one SQLite table and reads them back per tool for the
 * history list. save writes the tool id, the current time, the version, the inputs as a JSON
 * object and the report text. list reads rows newest first and turns the JSON back into a map, and
 * remove deletes one row of one tool. reloadRecords wraps list for Compose callers: it runs the
 * read on the IO dispatcher and drives the loading and error flags they observe.
 */
package com.renlenia.app.toolkit

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** SQLite-история расчётов всех инструментов: версия, вводы в JSON и текст отчёта. */
class ToolHistory(context: Context) : SQLiteOpenHelper(context.applicationContext, "renlenia-tool-history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE tool_history (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                tool_id TEXT NOT NULL,
                saved_at INTEGER NOT NULL,
                version TEXT NOT NULL,
                inputs_json TEXT NOT NULL,
                report TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * The schema version is 1; any upgrade call throws IllegalStateException naming both versions,
     * so raising the version needs a migration here first.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Missing history migration $oldVersion -> $newVersion")
    }

    fun save(toolId: String, version: String, inputs: Map<String, String>, report: String): Long {
        val values = ContentValues().apply {
            put("tool_id", toolId)
            put("saved_at", System.currentTimeMillis())
            put("version", version)
            put("inputs_json", JSONObject(inputs).toString())
            put("report", report)
        }
        // insertOrThrow raises SQLException on failure instead of returning -1; the value returned
        // is the new row id.
        return writableDatabase.insertOrThrow("tool_history", null, values)
    }

    fun list(toolId: String): List<ToolRecord> {
        val result = mutableListOf<ToolRecord>()
        // Newest first; rows saved in the same millisecond fall back to descending row id, so the
        // later insert comes first.
        readableDatabase.query(
            "tool_history", null, "tool_id = ?", arrayOf(toolId), null, null, "saved_at DESC, _id DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose inputs_json fails to parse keeps its report but gets null inputs, so
                // one broken row does not fail the whole list.
                val inputs = try {
                    val json = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("inputs_json")))
                    json.keys().asSequence().associateWith { json.getString(it) }
                } catch (e: JSONException) {
                    null
                }
                result += ToolRecord(
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("saved_at")),
                    cursor.getString(cursor.getColumnIndexOrThrow("version")),
                    inputs,
                    cursor.getString(cursor.getColumnIndexOrThrow("report")),
                )
            }
        }
        return result
    }

    fun remove(toolId: String, id: Long?) {
        // A null id is ignored; matching on both tool id and row id deletes at most one row, and
        // only one belonging to that tool.
        if (id != null) writableDatabase.delete("tool_history", "tool_id = ? AND _id = ?", arrayOf(toolId, id.toString()))
    }
}

/** Перечитывает историю инструмента; ошибка чтения отмечается в loadError. */
internal suspend fun reloadRecords(
    loading: MutableState<Boolean>, loadError: MutableState<Boolean>, store: ToolHistory,
    tool: ToolDefinition, records: MutableState<List<ToolRecord>>,
) {
    loading.value = true
    loadError.value = false
    try {
        // On success the new list replaces records; on failure the previous records stay and only
        // loadError changes.
        records.value = withContext(Dispatchers.IO) { store.list(tool.id) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        loadError.value = true
    } finally {
        loading.value = false
    }
}
