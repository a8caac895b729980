package com.renlenia.app.catalog

/** Stable key function for catalog picker lazy lists. */
private class CatalogPickerKeys(
    private val key: (CatalogPipe) -> Any?,
    private val items: List<CatalogPipe>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
