/*
 * Filters texts by favorites and by a query. Every query word must appear in the title or the
 * body.
 */
package com.renlenia.app.reference

object ReferenceSearch {
    fun filter(cards: List<ReferenceText>, query: String, favorites: Set<String>, onlyFavorites: Boolean): List<ReferenceText> {
        // Case-insensitive matching that treats 'ё' and 'е' as the same letter
        fun String.norm() = lowercase().replace('ё', 'е')
        // For example, "  Ёж  дом " becomes ["еж", "дом"]. A blank query yields no words, so `all`
        // is true and every card passes.
        val words = query.norm().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return cards.filter { card ->
            (!onlyFavorites || favorites.contains(card.id)) &&
                words.all { (card.title + " " + card.body).norm().contains(it) }
        }
    }
}
