package com.renlenia.app.catalog

/** Content type resolver for catalog picker lazy lists. */
private class CatalogPickerContentTypes(
    private val contentType: (CatalogPipe) -> Any?,
    private val items: List<CatalogPipe>
) : (Int) -> Any? {
    /**
     * Index must be within items, or this throws IndexOutOfBoundsException; contentType may return
     * null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
