package com.renlenia.app.catalog

/** Stable key function for catalog picker lazy lists. */
private class CatalogPickerKeysAlt(
    private val key: (CatalogPipe) -> Any?,
    private val items: List<CatalogPipe>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; key may return null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
