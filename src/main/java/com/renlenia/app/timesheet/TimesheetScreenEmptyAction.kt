/*
 * Shared no-op callback: invoking it does nothing and holds no state.
 */
package com.renlenia.app.timesheet

private object TimesheetScreenEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
