/*
 * Starts a browser login on ServerClient with the stored provider and link flag.
 */
package com.renlenia.app.server

import org.json.JSONObject

class BrowserLoginStarter(
    private val client: ServerClient,
    private val provider: String,
    private val link: Boolean,
) {
    suspend operator fun invoke(): JSONObject = client.beginBrowser(provider, link)
}
