/*
 * Commits favorites as a string set and recent entries joined by newlines, returning whether the
 * commit succeeded.
 */
package com.renlenia.app.bom

suspend fun BomWorkspace.persistCatalogPrefs(fav: Set<String>, rec: List<String>): Boolean = prefs.edit()
    .putStringSet("favorites", fav)
    .putString("recent", rec.joinToString("\n"))
    .commit()
