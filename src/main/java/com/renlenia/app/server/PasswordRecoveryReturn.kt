/*
 * Accepts a return URI only if it exactly matches one of two fixed recovery addresses, comparing
 * raw scheme, authority and path.
 */
package com.renlenia.app.server

import java.net.URI

object PasswordRecoveryReturn {
    fun matches(raw: String?): Boolean {
        return try {
            val uri = URI(raw ?: return false)
            // Any query, fragment, user info or explicit port rejects the URI; parse errors reach
            // the catch and also give false.
            if (uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null || uri.port != -1) return false
            (uri.scheme == "renlenia" && uri.rawAuthority == "account" && uri.rawPath == "/recovery/") ||
                (uri.scheme == "https" && uri.rawAuthority == "app.brand-site.example" && uri.rawPath == "/auth/recovery/")
        } catch (e: Exception) {
            false
        }
    }
}
