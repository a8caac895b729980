package com.renlenia.app.timesheet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.tables.TableBook
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
private fun CreateTimesheet(
    initialNames: String,
    initialTitle: String,
    onClose: () -> Unit,
    onSave: (Timesheet) -> Unit,
) {
    // Actual content of create timesheet screen (Always displayed in Fullscreen mode)
    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Remembered once, so the default month and year come from the time of the first composition.
    val calendar = remember { Calendar.getInstance() }

    // A blank or whitespace-only initial title falls back to the default title.
    var title = rememberSaveable { mutableStateOf(if (initialTitle.isBlank()) "Табель участка" else initialTitle) }

    var names = rememberSaveable { mutableStateOf(initialNames) }

    // Calendar.MONTH is zero-based, so one is added to keep the month in 1..12; January reads as 0
    // and is stored as 1.
    var month = rememberSaveable { mutableStateOf(calendar.get(Calendar.MONTH) + 1) }

    var year = rememberSaveable { mutableStateOf(calendar.get(Calendar.YEAR).toString()) }

    // Held with remember rather than rememberSaveable, so the file name, flag, loaded table and
    // selection reset when the activity is recreated, while title, names, month and year survive.
    var fileName = remember { mutableStateOf("") }

    var flag = remember { mutableStateOf(false) }

    var table = remember { mutableStateOf<TableBook?>(null) }

    var selectedRow = remember { mutableStateOf(0) }

    var selectedColumn = remember { mutableStateOf(0) }

    // The page starts at 1, while row and column start at 0.
    var selectedPage = remember { mutableStateOf(1) }


    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                // The import runs in the composition's scope, so it is cancelled if this screen
                // leaves the composition.
                scope.launch {
                    importTimesheet(
                        flag,
                        context,
                        uri,
                        table,
                        selectedRow,
                        selectedPage,
                        selectedColumn,
                        fileName,
                    )
                }
            }
        }

    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {

        // The padding keeps content clear of system bars, cutouts and the on-screen keyboard.
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()
        ) {
            CreateTimesheetContent(title, year, month, names, onSave, onClose, launcher, flag, table, selectedRow, selectedPage, selectedColumn, fileName, )
        }
    }
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readNames(state: MutableState<String>): String = state.value

private fun readMonth(state: MutableState<Int>): Int = state.value

private fun writeMonth(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readYear(state: MutableState<String>): String = state.value

private fun readFileName(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readTable(state: MutableState<TableBook?>): TableBook? = state.value

private fun readSelectedRow(state: MutableState<Int>): Int = state.value

internal fun writeSelectedRow(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readSelectedColumn(state: MutableState<Int>): Int = state.value

internal fun writeSelectedColumn(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readSelectedPage(state: MutableState<Int>): Int = state.value

internal fun writeSelectedPage(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}
