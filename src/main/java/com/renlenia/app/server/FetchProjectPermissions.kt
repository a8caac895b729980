/*
 * Reads a project's permissions array from the server into a set of strings.
 */
package com.renlenia.app.server

import org.json.JSONObject

internal fun fetchProjectPermissions(client: ServerClient, id: String): Set<String> {
    val arr = JSONObject(String(client.get("/api/v1/projects/$id/"), Charsets.UTF_8))
        .getJSONArray("permissions")
    return (0 until arr.length()).map { arr.getString(it) }.toSet()
}
