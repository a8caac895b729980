package com.renlenia.app.timesheet

private class TimesheetItemKeyLambda2(
    private val key: (Int, Timesheet) -> Any,
    private val items: List<Timesheet>
) : (Int) -> Any {
    /**
     * Adapts an index-and-item key function to index only; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
