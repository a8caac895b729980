package com.renlenia.app.bom

internal class BomPackageContentType(
    val items: List<Any?>
) : (Int) -> Any? {
    // Packages share no content type; the item is still looked up by index.
    override operator fun invoke(index: Int): Any? {
        // The lookup keeps the bounds check: an out-of-range index throws instead of returning
        // null.
        items[index]
        return null
    }
}
