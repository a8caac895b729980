/*
 * Builds each row's key by passing the index and its Timesheet to the key function.
 */
package com.renlenia.app.timesheet

private class TimesheetItemKeyLookup(
    private val key: (Int, Timesheet) -> Any,
    private val items: List<Timesheet>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
