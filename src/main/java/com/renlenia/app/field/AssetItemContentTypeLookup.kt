/*
 * Turns a per-asset content-type function into a lookup by list index.
 */
package com.renlenia.app.field

class AssetItemContentTypeLookup(private val contentType: (FieldAsset) -> Any?, private val items: List<FieldAsset>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
