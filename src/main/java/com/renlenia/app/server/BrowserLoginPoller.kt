/*
 * Polls a pending browser login by passing its stored id and token to ServerClient.
 */
package com.renlenia.app.server

import org.json.JSONObject

class BrowserLoginPoller(
    private val client: ServerClient,
    private val attempt: PendingBrowserLogin,
) {
    suspend operator fun invoke(): JSONObject = client.pollBrowser(attempt.id, attempt.token)
}
