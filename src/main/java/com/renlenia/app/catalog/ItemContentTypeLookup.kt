package com.renlenia.app.catalog

/** Тип контента элемента списка по индексу: [contentType] от элемента [items]. */
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException. A null result is
     * allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
