/*
 * Renders one lazy-list row as a full-width clickable card for the Timesheet at the given index.
 * Clicking runs a SelectTimesheetAction built from that timesheet and the shared selected state.
 * TimesheetCardContent draws the card body using the read-only flag and remove state.
 */
package com.renlenia.app.timesheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class TimesheetItemContent(
    private val items: List<Timesheet>,
    private val selectedDelegate: MutableState<String>,
    private val readOnly: Boolean,
    private val removeDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val timesheet = items[index]
        // The action is keyed on both the state and the timesheet, so it is rebuilt only when
        // either one changes, not on every recomposition.
        val onClick = remember(selectedDelegate, timesheet) {
            SelectTimesheetAction(timesheet, selectedDelegate)
        }
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("timesheet_${timesheet.id}")
        ) {
            with(TimesheetCardContent(
                timesheet,
                readOnly,
                removeDelegate
            )) { Content() }
        }
    }
}
