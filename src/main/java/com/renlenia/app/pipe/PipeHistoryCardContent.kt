/*
 * Renders one saved history entry as a padded column with its save time, report text, an open
 * button, and share and delete buttons. Each button gets an action object that holds the entry and
 * the matching callback. An entry with no form shows an unreadable note and cannot be opened.
 * Delete is disabled while a deletion is in progress.
 */
package com.renlenia.app.pipe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import java.text.DateFormat
import java.util.Date

/** History card metadata and local actions. */
class PipeHistoryCardContent(
    private val saved: SavedPipe,
    private val onOpen: (SavedPipe) -> Unit,
    private val onShare: (SavedPipe) -> Unit,
    private val onDelete: (SavedPipe) -> Unit,
    private val deleting: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // savedAt is read as epoch milliseconds and formatted with short date and time styles
            // in the default locale.
            val date =
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                ).format(Date(saved.savedAt))
            Text(
                text = stringResource(R.string.renlenia_pipe_history_date, date),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = saved.report,
                style = MaterialTheme.typography.bodySmall,
            )
            // A null form marks the entry as unreadable, and the same check disables Open below.
            if (saved.form == null) {
                Text(text = stringResource(R.string.renlenia_pipe_unreadable))
            }
            Button(
                onClick = OpenPipeAction(onOpen, saved),
                enabled = saved.form != null,
            ) {
                Text(stringResource(R.string.renlenia_pipe_open))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = SharePipeAction(onShare, saved)) {
                    Text(stringResource(R.string.renlenia_pipe_share))
                }
                // Only delete depends on the deleting flag, so share stays enabled during a
                // deletion.
                TextButton(
                    onClick = DeletePipeAction(onDelete, saved),
                    enabled = !deleting,
                ) {
                    Text(stringResource(R.string.renlenia_pipe_delete))
                }
            }
        }
    }
}
