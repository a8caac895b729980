/*
 * Wraps a BringIntoViewRequester so callers can run it like a suspending function.
 */
package com.renlenia.app.timesheet

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class BringIntoViewAction(private val requester: BringIntoViewRequester) {
    suspend operator fun invoke() { requester.bringIntoView() }
}
