/*
 * Asks the server to send a password reset for the email.
 */
package com.renlenia.app.server

internal fun sendPasswordReset(client: ServerClient, email: String) {
    client.requestPasswordReset(email)
}
