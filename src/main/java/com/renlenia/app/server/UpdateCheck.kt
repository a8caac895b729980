/*
 * Delegates to the catalog updater and returns its status text.
 */
package com.renlenia.app.server

suspend fun updateCheck(updates: CatalogUpdates, client: ServerClient): String = updates.check(client)
