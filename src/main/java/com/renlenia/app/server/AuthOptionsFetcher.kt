/*
 * Fetches the server's auth options as a JSON object through ServerClient.
 */
package com.renlenia.app.server

import org.json.JSONObject

class AuthOptionsFetcher(private val client: ServerClient) {
    suspend operator fun invoke(): JSONObject = client.authOptions()
}
