package com.renlenia.app.catalog

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.renlenia.app.toolkit.ToolRecord

import kotlinx.coroutines.CoroutineScope

private class PipeCatalogShareAction(
    private val saved: ToolRecord,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Shares the report captured with this record; later changes to other records do not
        // affect it.
        share(context, scope, snackbar, saved.report)
    }
}
