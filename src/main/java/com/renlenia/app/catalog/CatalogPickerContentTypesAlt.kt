package com.renlenia.app.catalog

/** Content type resolver for catalog picker lazy lists. */
private class CatalogPickerContentTypesAlt(
    private val contentType: (CatalogPipe) -> Any?,
    private val items: List<CatalogPipe>
) : (Int) -> Any? {
    /**
     * Index must lie within items; contentType may return null for an item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
