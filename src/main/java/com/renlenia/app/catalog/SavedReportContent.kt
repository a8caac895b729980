/*
 * Builds the composable body for one saved catalog record: its save time in short date-time
 * format, the report text, and buttons to restore, share or delete it. Stored inputs are parsed
 * into a CatalogForm through restore, and the restore button is enabled only when that gives a
 * non-null form. Each click handler is a remembered callable object keyed on values it captures,
 * so it is rebuilt only when those keys change. Delete only writes the record id into
 * deleteIdState, leaving the removal to code that observes that state.
 */
package com.renlenia.app.catalog

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renlenia.app.toolkit.ToolRecord
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

internal fun savedReportContent(
    record: ToolRecord,
    formState: MutableState<CatalogForm>,
    screenState: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    deleteIdState: MutableState<Long?>,
    snackbarHostState: SnackbarHostState,
): @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
        // Date reads savedAt as epoch milliseconds.
        Text(
            text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(record.savedAt)),
            style = MaterialTheme.typography.labelLarge,
        )
        Text(text = record.report)
        val saved = record.inputs
        // A record without saved inputs yields null here, which disables the repeat button.
        val snapshot = saved?.let { CatalogForm.restore(it) }
        Button(
            onClick = remember(snapshot, formState, screenState) {
                PipeCatalogRestoreForm(snapshot, formState, screenState)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = snapshot != null,
        ) { PipeCatalogScreenLabels.repeatCalculationText(this) }
        OutlinedButton(
            onClick = remember(context, scope, record) {
                PipeCatalogShareAction(record, context, scope, snackbarHostState)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { PipeCatalogScreenLabels.shareRecordText(this) }
        TextButton(
            onClick = remember(deleteIdState, record) { DeleteCatalogReport(record, deleteIdState) },
            modifier = Modifier.fillMaxWidth(),
        ) { PipeCatalogScreenLabels.deleteRecordText(this) }
        }
}

/**
 * Click handler that marks this record for deletion by publishing its id; nothing is removed here.
 */
private class DeleteCatalogReport(
    private val record: ToolRecord,
    private val deleteIdState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        deleteIdState.value = record.id
    }
}
