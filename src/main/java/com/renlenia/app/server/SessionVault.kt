package com.renlenia.app.server

import android.content.Context

/** One private string kept across restarts: the session cookie, or a pending browser login. */
class SessionVault(context: Context, name: String = "renlenia_session_v1") {
    /**
     * The name selects the preferences file, so vaults with different names never overwrite each
     * other.
     */
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("value", null)

    /**
     * Writes synchronously and throws when the value could not be stored.
     */
    fun write(value: String) {
        check(prefs.edit().putString("value", value).commit()) { "Не удалось сохранить вход" }
    }

    fun clear() {
        prefs.edit().remove("value").commit()
    }
}
