/*
 * Returns null as every row's content type, after indexing items so bad indexes throw.
 */
package com.renlenia.app.timesheet

private class TimesheetItemContentTypeLookup(
    private val items: List<Timesheet>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
