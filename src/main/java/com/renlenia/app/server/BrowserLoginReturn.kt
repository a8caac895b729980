/*
 * Pulls a login attempt id out of a URL the browser returns to the app. Each of two fixed scheme
 * and host pairs has its own path prefix, and null, unparsable or any other input gives null.
 */
package com.renlenia.app.server

import java.net.URI

object BrowserLoginReturn {
    // Accepts only plain return links (no query, fragment, user info or port) whose last segment is a UUID.
    fun attemptId(url: String?): String? = try {
        if (url == null) null else {
            val uri = URI(url)
            if (uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null ||
                uri.port != -1
            ) {
                null
            } else {
                val prefix = when {
                    uri.scheme == "https" && uri.host == "app.login-portal.example" -> "/auth/return/"
                    uri.scheme == "renlenia" && uri.host == "auth" -> "/return/"
                    else -> return@attemptId null
                }
                val path = uri.rawPath ?: return@attemptId null
                val candidate = path.removePrefix(prefix).removeSuffix("/")
                if (path.startsWith(prefix) && PendingBrowserLogin.UUID_PATTERN.matches(candidate)) {
                    candidate
                } else {
                    null
                }
            }
        }
    } catch (_: Throwable) {
        null
    }

}
