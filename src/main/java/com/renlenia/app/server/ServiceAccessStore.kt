/*
 * Persists one access lease as JSON in private shared preferences and rebuilds it on read. A
 * stored value that fails to parse reads as no lease. refresh asks the server only when a session
 * cookie exists and uses a signed-out lease otherwise. It saves the result before returning it.
 */
package com.renlenia.app.server

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the last lease the server granted, so the app opens offline while it stays valid. */
class ServiceAccessStore(context: Context) {
    private val prefs = context.getSharedPreferences("renlenia_service_access_v1", Context.MODE_PRIVATE)

    fun lease(): AccessLease? = try {
        prefs.getString("lease", null)?.let { parse(JSONObject(it)) }
    } catch (_: Exception) {
        null
    }

    fun refresh(context: Context): AccessLease {
        val client = ServerClient(context.applicationContext)
        // A failure while the cookie still exists is rethrown before save, so the saved lease
        // stays unchanged.
        val lease = if (client.sessionCookie() == null) signedOut() else try {
            parse(JSONObject(client.get("/api/v1/app/access/").toString(Charsets.UTF_8)))
        } catch (error: Exception) {
            // A 401 has cleared the session: the account is signed out, not offline.
            if (client.sessionCookie() != null) throw error
            signedOut()
        }
        save(lease)
        return lease
    }

    internal fun save(lease: AccessLease) {
        val json = JSONObject()
            .put("revision", lease.revision).put("issued", lease.issued).put("expires", lease.expires)
            .put("allowed", lease.allowed).put("mode", lease.mode).put("title", lease.title)
            .put("message", lease.message).put("starts", lease.starts).put("minimumVersion", lease.minimumVersion)
            .put("authenticated", lease.authenticated).put("disabledFeatures", JSONArray(lease.disabledFeatures.toList()))
            .put("companyId", lease.companyId).put("companyName", lease.companyName).put("readOnly", lease.readOnly)
            .put("ownerId", lease.ownerId).put("ownerEmail", lease.ownerEmail)
        // commit writes synchronously and returns false on failure. That false becomes an
        // exception, so an unsaved lease is never treated as kept.
        check(prefs.edit().putString("lease", json.toString()).commit()) { "Не удалось сохранить доступ" }
    }

    /**
     * Used when there is no session, including after a failed request has cleared it.
     */
    private fun signedOut() = AccessLease(0, System.currentTimeMillis(), 0, false, "signed_out", "", "", 0, 0, false)

    private fun parse(json: JSONObject): AccessLease {
        // optString gives an empty string for a missing key and the text null for a JSON null.
        // This helper maps both, and blanks, to Kotlin null.
        fun text(name: String) = json.optString(name).takeIf { it.isNotBlank() && it != "null" }
        val disabled = json.optJSONArray("disabledFeatures")
        // Required fields are read with get calls, so a missing one throws, and lease() then
        // reports no lease.
        return AccessLease(
            revision = json.getLong("revision"),
            issued = json.getLong("issued"),
            expires = json.getLong("expires"),
            allowed = json.getBoolean("allowed"),
            mode = json.optString("mode"),
            title = json.optString("title"),
            message = json.optString("message"),
            starts = json.getLong("starts"),
            minimumVersion = json.getInt("minimumVersion"),
            authenticated = json.getBoolean("authenticated"),
            disabledFeatures = disabled?.let { array -> List(array.length()) { array.getString(it) }.toSet() } ?: emptySet(),
            companyId = text("companyId"),
            companyName = json.optString("companyName"),
            readOnly = json.optBoolean("readOnly"),
            ownerId = text("ownerId"),
            ownerEmail = json.optString("ownerEmail"),
        )
    }
}
