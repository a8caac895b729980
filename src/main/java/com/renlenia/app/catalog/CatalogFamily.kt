/*
 * Pipe groups that decide which mass adjustments calculate allows.
 */
package com.renlenia.app.catalog

enum class CatalogFamily {
    ELECTRIC,
    VGP
}
