/*
 * Maps a list index to its item's content type by applying the given function to that item.
 */
package com.renlenia.app.bom

class ItemsContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<MaterialItem>,
) : (Int) -> Any? {

    override operator fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
