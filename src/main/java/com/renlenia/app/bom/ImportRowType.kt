package com.renlenia.app.bom

private class ImportRowType(private val items: List<MaterialStagedRow>) : (Int) -> Any? {
    // Every row shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index, even though every row gets the same
        // null type.
        items[index]
        return null
    }
}
