/*
 * Records the given timesheet's id as the selected one when invoked as a callback.
 */
package com.renlenia.app.timesheet

import androidx.compose.runtime.MutableState

internal class SelectTimesheetAction(
    private val timesheet: Timesheet,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() { selected.value = timesheet.id }
}
