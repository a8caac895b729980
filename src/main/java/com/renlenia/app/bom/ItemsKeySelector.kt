/*
 * Looks up the item at an index and returns the key function's result for it.
 */
package com.renlenia.app.bom

class ItemsKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<MaterialItem>,
) : (Int) -> Any? {

    override operator fun invoke(i: Int): Any? {
        val item = items[i]
        return key(item)
    }
}
