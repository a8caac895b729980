/*
 * Moves focus and scroll to the field named by the latest validation error. Each field attaches
 * the modifier with its own key, and the effect restarts when the attempt counter or the failing
 * field changes, so reporting the same error again still refocuses that field. Only the field
 * whose key equals issue.field acts; the others leave the effect at once, and a null validation
 * adds nothing.
 */
package com.renlenia.app.design

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import kotlinx.coroutines.delay

@Composable
fun Modifier.focusOnError(validation: InputValidation?, field: String): Modifier {
    if (validation == null) return this
    val focusRequester = remember(field) { FocusRequester() }
    val scrollRequester = remember(field) { BringIntoViewRequester() }
    val issue = validation.issue
    val attempt = validation.attempt
    LaunchedEffect(attempt, issue?.field, field) {
        if (issue?.field != field) return@LaunchedEffect
        scrollRequester.bringIntoView()
        focusRequester.requestFocus()
        // Scroll the field into view once more after a short pause.
        delay(180)
        scrollRequester.bringIntoView()
    }
    return this
        .focusRequester(focusRequester)
        .bringIntoViewRequester(scrollRequester)
}
