/*
 * Keeps a SQLite history of pipe calculations, one row per save with the time, the formula
 * version, the form snapshot as a JSON array and the report text. Saving recomputes the form
 * first, so a form that fails validation throws before anything is written. Listing restores and
 * recomputes each form, and returns the row with a null form when that fails or the version
 * differs. get hands out one shared instance per process.
 */
package com.renlenia.app.pipe

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONException

class PipeHistoryStore(
    context: Context,
    name: String = "renlenia-pipe-history.db",
) : SQLiteOpenHelper(context.applicationContext, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE pipe_history (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                saved_at INTEGER NOT NULL,
                formula_version TEXT NOT NULL,
                form_json TEXT NOT NULL,
                report TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Any schema version change throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Missing history migration $oldVersion -> $newVersion")
    }

    /**
     * Throws whatever calculate throws, or IllegalArgumentException for a blank report, before
     * writing; returns the new row id, and insertOrThrow raises if the insert fails.
     */
    fun save(form: PipeForm, report: String, now: Long = System.currentTimeMillis()): Long {
        PipeCalculator.calculate(form.input())
        require(report.isNotBlank())
        val values = ContentValues().apply {
            put("saved_at", now)
            put("formula_version", PipeCalculator.VERSION)
            put("form_json", JSONArray(form.snapshot()).toString())
            put("report", report)
        }
        return writableDatabase.insertOrThrow("pipe_history", null, values)
    }

    fun list(): List<SavedPipe> {
        val result = mutableListOf<SavedPipe>()
        // Newest first; rows with the same saved_at fall back to the higher id first.
        readableDatabase.query(
            "pipe_history", null, null, null, null, null, "saved_at DESC, _id DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val version = cursor.getString(cursor.getColumnIndexOrThrow("formula_version"))
                val formJson = cursor.getString(cursor.getColumnIndexOrThrow("form_json"))
                // Rows from other formula versions or with unreadable forms keep only their report
                val form = try {
                    if (version != PipeCalculator.VERSION) null else {
                        val array = JSONArray(formJson)
                        // Failures of require in restore and an unknown mode name surface as
                        // IllegalArgumentException, and malformed JSON as JSONException; both are
                        // caught below.
                        val restored = PipeForm.restore(List(array.length(), array::getString))
                        // The result is discarded; the call only checks that the restored form
                        // still computes under the current formula.
                        PipeCalculator.calculate(restored.input())
                        restored
                    }
                } catch (e: IllegalArgumentException) {
                    null
                } catch (e: JSONException) {
                    null
                }
                result += SavedPipe(
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("saved_at")),
                    version,
                    form,
                    cursor.getString(cursor.getColumnIndexOrThrow("report")),
                )
            }
        }
        return result
    }

    fun remove(id: Long) {
        writableDatabase.delete("pipe_history", "_id = ?", arrayOf(id.toString()))
    }

    companion object {
        @Volatile
        private var instance: PipeHistoryStore? = null

        /**
         * The volatile field allows a lock-free read once it is set, and the second check inside
         * synchronized stops two threads from each creating a helper; the application context
         * keeps no Activity alive.
         */
        fun get(context: Context): PipeHistoryStore = instance ?: synchronized(this) {
            instance ?: PipeHistoryStore(context.applicationContext).also {
                instance = it
            }
        }
    }
}
