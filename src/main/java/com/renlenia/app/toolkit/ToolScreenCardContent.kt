/*
 * Renders one saved tool run inside a card's column: its save time, report text, an old-record
 * note, and Open, Share and Delete buttons. All mutable state is held by the caller as
 * MutableState objects, which the click handlers write to. Each handler is an object built once in
 * remember and kept until one of its keys changes. Open is disabled for records that cannot be
 * reopened, and Delete is disabled while the caller's deleting flag is true.
 */
package com.renlenia.app.toolkit

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import com.renlenia.app.R

/**
 * Card content for one saved tool run: save time, report and the record's actions.
 */
internal class ToolScreenCardContent(
    private val record: ToolRecord,
    private val reopenable: Boolean,
    private val input: MutableState<Map<String, String>>,
    private val tool: ToolDefinition,
    private val edited: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val deleteId: MutableState<Long?>,
    private val snackbar: SnackbarHostState,
    private val deleting: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension, this must be called from inside a column, such as a card's; the
     * inner Column adds 16dp padding and 8dp gaps.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Formatting runs on every recomposition, using the default locale's short date and
            // time; savedAt is read as epoch milliseconds.
            val time = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
            ).format(Date(record.savedAt))
            Text(time)
            Text(record.report, style = MaterialTheme.typography.bodySmall)
            // The same reopenable flag also disables the Open button below, so the note explains
            // why it is greyed out.
            if (!reopenable) Text(stringResource(R.string.tk_old_record))
            // Restoring replaces the whole input map, so any unsaved edits are dropped without a
            // prompt; tab 0 brings the form back into view.
            val restore = remember(record, input, tool, edited, tab) {
                RestoreRecordInputs(record, tool, input, edited, tab)
            }
            Button(
                onClick = restore,
                enabled = reopenable,
                content = ToolScreenLabels.openButtonLabelLambda,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shares the report saved with the record.
                val share = remember(context, scope, record) {
                    SendRecordReport(record, context, scope, snackbar)
                }
                TextButton(share, content = ToolScreenLabels.shareTextButtonLabelLambda)
                // Reading deleting.value here makes the card recompose when the flag flips,
                // blocking further delete taps during an ongoing removal.
                val deleteIsEnabled = !deleting.value
                // Only marks the record; the actual removal runs after confirmation.
                val markForDelete = remember(deleteId, record) {
                    // This handler is rebuilt only when deleteId or record changes, so it always
                    // marks the record this card shows.
                    DeleteRecordAction(record, deleteId)
                }
                TextButton(
                    onClick = markForDelete,
                    enabled = deleteIsEnabled,
                    content = ToolScreenLabels.cardDeleteTextButtonLabelLambda,
                )
            }
        }
    }
}
