/*
 * Draws one person's row of a timesheet inside a lazy list: a fixed 150 dp name cell, then a strip
 * scrolled by the given datesScroll state that holds one editable cell per day and a closing total
 * cell. Each day cell gets four callbacks built by the private helpers below. Focus moves through
 * the shared pendingFocus target: the cell whose row and day match it is asked to take focus and
 * then clears it, and "next" goes through nextPerson. Edits go to workspace.updateHours, and
 * per-cell messages go into the shared cellErrors map.
 */
package com.renlenia.app.timesheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// One person's line of the timesheet: name column, scrollable day cells and the row total.
@Composable
internal fun LazyItemScope.TimesheetPersonRow(
    items: List<TimesheetPerson>,
    index: Int,
    datesScroll: ScrollState,
    sheet: Timesheet,
    readOnly: Boolean,
    today: Int?,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    focus: FocusManager,
    scope: CoroutineScope,
    peopleScroll: LazyListState,
    workspace: TimesheetWorkspace,
    cellErrors: MutableState<Map<String, String>>
) {
    // index must be a valid position in items, or this throws.
    val person = items[index]
    Row(
        modifier = Modifier.fillMaxWidth()
    ) {
        Surface(
            modifier = Modifier.width(150.dp).height(54.dp),
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Text(
                text = person.name,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, end = 1.dp)
            )
        }
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(datesScroll)
        ) {
            // Days are 1-based, so a sheet with 30 days gives day values 1 through 30, and offset
            // 0 is day 1.
            repeat(sheet.days) { offset ->
                val day = offset + 1
                val stored = sheet.value(person.id, day)
                val isWeekend = TimesheetRules.weekend(sheet.year, sheet.month, day)
                // This compares against a newly built target, so it depends on
                // TimesheetCellTarget's equality. It is true for at most the one cell whose row
                // and day both match.
                val focused = pendingFocus.value == TimesheetCellTarget(index, day)
                // remember keyed on pendingFocus gives the cell the same lambda across
                // recompositions, and a new lambda only when the state object changes.
                val onFocused = remember(pendingFocus) { cellFocusClearer(pendingFocus) }
                // index and day are keys because the handler captures them as the start point for
                // moving on. Without them, a recycled row could keep an old position.
                val onNext = remember(
                    sheet, pendingFocus, focus, scope, peopleScroll,
                    index, day
                ) { nextCellHandler(index, day, sheet, focus, scope, pendingFocus, peopleScroll) }
                val onWrite = remember(workspace, sheet, person, day) {
                    cellValueChanged(workspace, sheet, person, day)
                }
                val onError = remember(sheet, person, day, cellErrors) {
                    cellErrorChanged(sheet, person, day, cellErrors)
                }
                // The today flag is set only when today is non-null and equals this day, so a null
                // today marks no cell.
                EditableTimeCell(
                    sheetId = sheet.id,
                    person = person,
                    day = day,
                    row = index,
                    value = stored, weekend = isWeekend, readOnly = readOnly, today = today != null && day == today,
                    requestFocus = focused,
                    onFocused = onFocused,
                    onNext = onNext,
                    onValue = onWrite,
                    onError = onError
                )
            }
            // The total is written with a decimal comma, so a total of 37.5 shows as "37,5".
            val columnTotal = sheet.total(person.id).toPlainString().replace('.', ',')
            // The total cell uses the summary styling and has a no-op click, so it is never
            // editable.
            TimeCell(text = columnTotal, summary = true, weekend = false, onClick = {})
        }
    }
}

/**
 * Clears the pending target once a cell reports focus, so later recompositions do not ask for
 * focus again.
 */
private fun cellFocusClearer(pendingFocus: MutableState<TimesheetCellTarget?>): () -> Unit = { pendingFocus.value = null }

/**
 * Wraps nextPerson and hands it this cell's row index and day as the starting point.
 */
private fun nextCellHandler(
    index: Int, day: Int, sheet: Timesheet, focus: FocusManager, scope: CoroutineScope,
    pendingFocus: MutableState<TimesheetCellTarget?>, peopleScroll: LazyListState
): () -> Unit = { nextPerson(sheet, focus, scope, pendingFocus, peopleScroll, index, day) }

/**
 * Forwards the cell's text unchanged to the workspace, addressed by sheet id, person id and day.
 */
private fun cellValueChanged(workspace: TimesheetWorkspace, sheet: Timesheet, person: TimesheetPerson, day: Int): (String) -> Unit =
    { text -> workspace.updateHours(sheet.id, person.id, day, text) }

// Errors are keyed "sheetId/personId/day"; a blank message removes the cell's entry.
private fun cellErrorChanged(sheet: Timesheet, person: TimesheetPerson, day: Int, cellErrors: MutableState<Map<String, String>>): (String) -> Unit =
    { message ->
        val key = "${sheet.id}/${person.id}/$day"
        cellErrors.value = if (message.isBlank()) cellErrors.value - key else cellErrors.value + (key to message)
    }
