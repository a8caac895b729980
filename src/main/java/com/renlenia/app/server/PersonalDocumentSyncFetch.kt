/*
 * Fetches a personal document's JSON at the revision read from m; a null id throws.
 */
package com.renlenia.app.server

import org.json.JSONObject

internal suspend fun fetchPersonalDocument(client: ServerClient, id: String?, m: JSONObject) =
        id!!.let { tableId ->
            client.personalDocument(tableId, m.getInt("revision")).getJSONObject("document")
        }
