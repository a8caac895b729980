/*
 * Requests personal documents from the server and returns the response's items array.
 */
package com.renlenia.app.server

internal suspend fun listPersonalDocuments(client: ServerClient) = client.personalDocuments().getJSONArray("items")
