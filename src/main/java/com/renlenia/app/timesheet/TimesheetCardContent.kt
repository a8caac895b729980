/*
 * Draws a timesheet card's body: the title, the month and year with a head count, and a delete
 * button that stores the timesheet's id in the remove state.
 */
package com.renlenia.app.timesheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TimesheetCardContent(
    private val timesheet: Timesheet,
    private val readOnly: Boolean,
    private val remove: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(timesheet.title, style = MaterialTheme.typography.titleMedium)
            // Month is 1-based, so month 1 reads months[0]; the count is the size of the people
            // list.
            Text("${TimesheetRules.months[timesheet.month - 1]} ${timesheet.year} · ${timesheet.people.size} сотрудников")
            // Disabled when read-only; a click only records the id in the remove state and deletes
            // nothing here.
            TextButton({ remove.value = timesheet.id }, enabled = !readOnly, content = deleteTableLabel)
        }
    }
}
