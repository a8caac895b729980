/*
 * Two overloads return the current user as JSON: one logs in with the held credentials, the other
 * only asks the client.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun fetchMe(client: ServerClient, identifier: MutableState<String>, password: MutableState<String>): JSONObject = client.login(identifier.value, password.value)

internal fun fetchMe(client: ServerClient): JSONObject = client.me()
