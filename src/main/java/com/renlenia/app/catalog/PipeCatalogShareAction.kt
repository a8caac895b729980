/*
 * Callback that sends a saved record's report through sendReport, using the context, coroutine
 * scope and snackbar host it was built with.
 */
package com.renlenia.app.catalog

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.renlenia.app.toolkit.ToolRecord
import com.renlenia.app.toolkit.sendReport

import kotlinx.coroutines.CoroutineScope

internal class PipeCatalogShareAction(
    private val saved: ToolRecord,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        sendReport(context, scope, snackbar, saved.report)
    }
}
