/*
 * Returns the result of the server client's me request unchanged.
 */
package com.renlenia.app.server

internal suspend fun loadMe(client: ServerClient) = client.me()
