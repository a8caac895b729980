/*
 * Turns a per-asset key function into a lookup by list index.
 */
package com.renlenia.app.field

class AssetItemKeyLookup(private val key: (FieldAsset) -> Any, private val items: List<FieldAsset>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
