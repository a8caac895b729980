/*
 * Describes a browser sign-in awaiting completion and checks its fields against fixed formats and
 * a time window.
 */
package com.renlenia.app.server

data class PendingBrowserLogin(
    val id: String,
    val provider: String,
    val token: String,
    val expiresAt: Long,
) {
    /**
     * expiresAt must lie after now by at most 300,000, so now plus 300,000 passes and now plus
     * 300,001 fails.
     */
    fun valid(now: Long): Boolean =
        id.matches(UUID_PATTERN) &&
            provider in setOf("yandex", "vk") &&
            token.matches(Regex("[A-Za-z0-9_-]{32,128}")) &&
            expiresAt > now &&
            expiresAt - now <= 300_000L

    companion object {
        val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
