/*
 * Calls client.logout in the caller's context, with no local state change.
 */
package com.renlenia.app.server

suspend fun logoutSession(client: ServerClient) {
    client.logout()
}
