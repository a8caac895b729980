/*
 * Gives composables a TimesheetWorkspace taken from the current Android context, kept by remember
 * until that context changes.
 */
package com.renlenia.app.timesheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberTimesheetWorkspace(): TimesheetWorkspace {
    val context = LocalContext.current
    return remember(context) { TimesheetWorkspace.get(context) }
}
