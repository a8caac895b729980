/*
 * Saves the favorite card ids as one string set in private SharedPreferences. A write replaces the
 * whole set.
 */
package com.renlenia.app.reference

import android.content.Context

class ReferenceFavorites(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("renlenia-reference-favorites", Context.MODE_PRIVATE)

    /**
     * The copy matters because Android forbids modifying the set that getStringSet returns.
     */
    fun read(): Set<String> = prefs.getStringSet("ids", emptySet()).orEmpty().toSet()

    /**
     * commit blocks until the data is stored and returns whether it succeeded.
     */
    fun write(ids: Set<String>): Boolean = prefs.edit()
        .putStringSet("ids", ids.toSet())
        .commit()
}
