/*
 * Wraps a history record as a no-argument callback that hands its report, with the given context,
 * scope and snackbar host, to sendReport.
 */
package com.renlenia.app.toolkit

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class SendRecordReport(
    private val record: ToolRecord,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() = sendReport(context, scope, snackbar, record.report)
}
