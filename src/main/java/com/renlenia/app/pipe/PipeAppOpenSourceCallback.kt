/*
 * Returns a callback that captures context, scope and snackbar, so each link passed in goes to
 * openSource.
 */
package com.renlenia.app.pipe

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun pipeAppOpenSourceCallback(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (String) -> Unit = { link -> openSource(context, scope, snackbar, link) }
