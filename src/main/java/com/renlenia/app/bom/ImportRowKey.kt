/*
 * Adapts a two-argument staged-row key function into a lookup by index alone.
 */
package com.renlenia.app.bom

private class ImportRowKey(
    private val key: (Int, MaterialStagedRow) -> Any,
    private val items: List<MaterialStagedRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
