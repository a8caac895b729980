/*
 * Stores at most one pending browser login as a JSON object in its own SessionVault slot. Entries
 * that cannot be parsed or are no longer valid are deleted as soon as read() finds them.
 */
package com.renlenia.app.server

import android.content.Context
import org.json.JSONObject

class BrowserLoginStore(context: Context) {
    private val vault = SessionVault(context.applicationContext, "renlenia_browser_login_v1")

    fun read(): PendingBrowserLogin? = try {
        vault.read()?.let { raw ->
            val object_ = JSONObject(raw)
            // When valid() fails at the current time, the entry is cleared and null is returned,
            // so callers never get an expired login back.
            PendingBrowserLogin(
                id = object_.getString("id"),
                provider = object_.getString("provider"),
                token = object_.getString("token"),
                expiresAt = object_.getLong("expiresAt")
            ).takeIf { it.valid(System.currentTimeMillis()) } ?: null.also { clear() }
        }
    } catch (_: Exception) {
        // Missing keys and malformed JSON end up here too, and clearing the entry stops the same
        // bad data from failing every later read.
        clear()
        null
    }

    fun write(value: PendingBrowserLogin) {
        // A login that is already invalid is rejected with IllegalArgumentException instead of
        // being stored.
        require(value.valid(System.currentTimeMillis()))
        vault.write(
            JSONObject()
                .put("id", value.id)
                .put("provider", value.provider)
                .put("token", value.token)
                .put("expiresAt", value.expiresAt)
                .toString()
        )
    }

    fun clear() = vault.clear()
}
