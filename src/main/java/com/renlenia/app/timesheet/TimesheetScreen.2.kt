package com.renlenia.app.timesheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private fun emptyActionA() {
}

private fun emptyActionB() {
}

private fun dismissDialog(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, false)
}

// Adds the entry; on success closes the dialog and selects it, otherwise reports the error.
private fun saveTimesheet(
    workspace: TimesheetWorkspace,
    dialogOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    timesheet: Timesheet,
) {
    // Any exception from add is caught here. The dialog closes and the new entry is selected only
    // if add returns normally.
    val result = runCatching { workspace.add(timesheet) }
    result.onSuccess {
        setDialogOpen(dialogOpen, false)
        selectId(selectedId, timesheet.id)
    }.onFailure {
        // A failure with no message is still reported, with empty text.
        workspace.setError(it.message.orEmpty())
    }
}

private fun clearPendingId(selectedId: MutableState<String?>) {
    updateSelectedId(selectedId, null)
}

// Removes the entry pending deletion and clears it.
@Composable
private fun ConfirmDeleteButton(
    workspace: TimesheetWorkspace,
    pendingDelete: MutableState<String?>,
    label: @Composable RowScope.() -> Unit,
) {
    // The id is read with !!, so a click while nothing is pending throws. It is cleared only after
    // remove returns, so a remove that throws leaves the id pending.
    TextButton(
        onClick = {
            workspace.remove(selectedIdOf(pendingDelete)!!)
            updateSelectedId(pendingDelete, null)
        },
        content = label,
    )
}

@Composable
private fun DismissDeleteButton(
    pendingDelete: MutableState<String?>,
    label: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = { updateSelectedId(pendingDelete, null) },
        content = label,
    )
}

@Composable
private fun TimeCell(
    text: String,
    summary: Boolean,
    weekend: Boolean,
    today: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .width(64.dp)
            .height(54.dp)
            .semantics {
                // Only today's cell is marked selected and given a spoken description. Other cells
                // keep their default semantics.
                if (today) {
                    selected = true
                    contentDescription = "$text число, сегодня"
                }
            },
        border = BorderStroke(
            width = if (today) 2.dp else 0.5.dp,
            color = if (today) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.outlineVariant
            },
        ),
        color = if (today) MaterialTheme.colorScheme.primaryContainer
        else when {
            // A summary cell takes this colour even on a weekend. Today's colour overrides both.
            summary -> MaterialTheme.colorScheme.surfaceContainerHigh
            weekend -> MaterialTheme.colorScheme.surfaceContainerLow
            else -> MaterialTheme.colorScheme.surface
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Blank or whitespace-only text shows as a dash, so the cell is never empty.
            val content = text.ifBlank { "—" }
            val color = if (today) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            Text(content, style = MaterialTheme.typography.labelLarge, color = color)
        }
    }
}
