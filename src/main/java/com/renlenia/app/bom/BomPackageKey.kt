/*
 * Turns an index into a key built from the index and its item.
 */
package com.renlenia.app.bom

internal class BomPackageKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
