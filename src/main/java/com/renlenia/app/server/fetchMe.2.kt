package com.renlenia.app.server

import org.json.JSONObject

/**
 * Returns the current user's JSON as given by ServerClient.me.
 */
internal fun fetchMe(client: ServerClient): JSONObject = client.me()
