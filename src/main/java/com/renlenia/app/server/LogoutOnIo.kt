/*
 * Suspending wrapper that asks the client to log out.
 */
package com.renlenia.app.server

suspend fun logoutOnIo(client: ServerClient) {
    client.logout()
}
