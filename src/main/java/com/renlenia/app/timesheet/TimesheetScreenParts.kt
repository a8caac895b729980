/*
 * Supplies the building blocks of the timesheet screen: the lazy grid section, the read-only and
 * editable day cells, and the full-screen dialog that creates a sheet. The grid section has a
 * sticky day header, one row per person and a totals footer. All three share one horizontal
 * ScrollState, so they scroll together. Focus moves through a shared pending-focus state:
 * nextPerson scrolls the target row into view and then sets the target, and EditableTimeCell
 * requests focus one frame after its requestFocus flag turns true. Each cell checks its text with
 * TimesheetCellInput.canonical on every change, commits valid values at once and reports messages
 * through onError.
 */
package com.renlenia.app.timesheet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renlenia.app.design.FieldCard
import com.renlenia.app.design.Notice
import com.renlenia.app.design.Picker
import com.renlenia.app.design.numericKeyboard
import com.renlenia.app.tables.ColumnPicker
import com.renlenia.app.tables.RowPreview
import com.renlenia.app.tables.SheetPicker
import com.renlenia.app.tables.TableBook
import com.renlenia.app.tables.TableFiles
import com.renlenia.app.tables.TableSheet
import java.math.BigDecimal
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun newSearchTextState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readSearchText(state: MutableState<String?>): String?  = state.value 

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>, b: Boolean
)  {
state.value= b
}

private fun newPeopleTextState(): MutableState<String?> = mutableStateOf<String?>("")

private fun readPeopleText(state: MutableState<String?>): String?  = state.value 

private fun newTitleTextState(): MutableState<String?> = mutableStateOf<String?>("")

private fun readTitleText(state: MutableState<String?>): String? = state.value

private fun newOtherTextState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readOtherText(state: MutableState<String?>): String?  = state.value

private fun newTagsState(): MutableState<Map<String, String>> = mutableStateOf<Map<String, String>>(emptyMap())

private fun readTags(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value


private fun writeBusy(
    state: MutableState<Boolean>, b: Boolean
)  {
state.value= b
}

private fun readPendingFocus(state: MutableState<TimesheetCellTarget?>): TimesheetCellTarget? = state.value

private fun setPeopleText(state: MutableState<String?>, value: String) { state.value = value }
private fun setTitleText(state: MutableState<String?>, value: String) { state.value = value }
private fun setSearchText(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Moves focus to the next cell after [row] and [column]; when there is no next cell,
 * clears the pending focus and the focus.
 */
internal fun nextPerson(
    timesheet: Timesheet,
    manager: FocusManager,
    scope: CoroutineScope,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    peopleScroll: LazyListState,
    row: Int,
    column: Int,
) {
    // TimesheetNavigation.next receives the current row, the day and the people count. A null
    // result means there is no next cell, so the pending target and the focus are both dropped.
    val target = TimesheetNavigation.next(row = row, day = column, people = timesheet.people.size)
    if (target == null) {
        setPendingFocus(pendingFocus, null)
        manager.clearFocus()
        return
    }
    scope.launch {
        // The sticky header is item 0, so a person row sits at index row + 1; scroll it into
        // view before marking it for focus.
        val rowVisible =
            peopleScroll.layoutInfo.visibleItemsInfo.any { it.index == target.row + 1 }
        // The list scrolls only when the target row is off screen, so moving between rows that are
        // already visible does not shift it.
        if (!rowVisible) peopleScroll.scrollToItem(target.row + 1)
        // The target is set only after the scroll. A lazy list composes only the items on screen,
        // so the target row exists when its cells look for the target.
        setPendingFocus(pendingFocus, target)
    }
}

internal fun retryLoad(workspace: TimesheetWorkspace) {
    workspace.retry()
}

internal fun resetFields(
    people: MutableState<String?>,
    title: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
) {
    // Empty names and an empty title make CreateTimesheet open with no names and with its default
    // title.
    setPeopleText(people, "")
    setTitleText(title, "")
    writeFlag(dialogOpen, true)
}

/** Clears the focus and the search text. */
private fun dismissSearch(manager: FocusManager, state: MutableState<String?>) {
    manager.clearFocus()
    setSearchText(state, null)
}

private suspend fun scrollToTimesheetCell(state: ScrollState, cellWidth: Int?, day: Int) {
    // A null width maps every day to offset 0. With a width of 160 px, day 10 maps to 9 * 160 =
    // 1440 px.
    state.scrollTo((day - 1) * (cellWidth ?: 0))
}

/** Clears the focus and the pending cell, then scrolls to the given day. */
internal fun jumpToCell(
    manager: FocusManager,
    scope: CoroutineScope,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    dates: ScrollState,
    cellWidth: Int?,
    day: Int,
) {
    // The pending target is cleared before the scroll. Otherwise a cell that gains focus would
    // bring itself into view and move the scroll away from the chosen day.
    manager.clearFocus()
    setPendingFocus(pendingFocus, null)
    scope.launch {
        scrollToTimesheetCell(dates, cellWidth, day)
    }
}

@Composable
private fun RowScope.TodayLabel(today: Int?)  {
    Text(
        "Сегодня · $today",
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun RowScope.ShareLabel(state: MutableState<Boolean>)  {
    Text(if (readBusy(state)) "Готовлю…" else "Поделиться Excel")
}

/** Shares the workspace's current copy of the [picked] sheet as Excel. */
private fun shareSheet(
    manager: FocusManager,
    workspace: TimesheetWorkspace,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    picked: Timesheet,
    context: Context,
) {
    manager.clearFocus()
    writeBusy(busy, true)
    // Take the sheet with the same id from the workspace.
    val current = workspace.sheets.first { it.id == picked.id }
    scope.launch {
        shareTimesheet(context, current, workspace, busy)
    }
}

private suspend fun shareTimesheet(context: Context, sheet: Timesheet, workspace: TimesheetWorkspace, busy: MutableState<Boolean>) {
    try {
        workspace.share(context, sheet)
    } finally {
        writeBusy(busy, false)
    }
}

internal fun fillEditor(
    sheet: Timesheet,
    people: MutableState<String?>,
    title: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
) {
    // Names are joined one per line, the same format that submitTimesheet splits back into
    // trimmed, non-empty lines.
    setPeopleText(people, sheet.people.joinToString("\n") { it.name })
    setTitleText(title, sheet.title)
    writeFlag(dialogOpen, true)
}

internal fun LazyListScope.peopleSection(
    timesheet: Timesheet,
    editing: Boolean,
    cellErrors: MutableState<Map<String, String>>,
    datesScroll: ScrollState,
    today: Int?,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    manager: FocusManager,
    scope: CoroutineScope,
    peopleScroll: LazyListState,
    workspace: TimesheetWorkspace,
) {
    // Item order is fixed: the sticky header first, then one item per person, then the footer.
    // nextPerson relies on each person sitting at list index row + 1.
    stickyHeader { stickyHeaderContent(datesScroll, timesheet, today, this) }
    // Keying items by person id ties each row's remembered state to the person rather than to the
    // row's position.
    itemsIndexed(
        items = timesheet.people,
        key = ::personKey,
    ) { index, _ ->
        TimesheetPersonRow(
            items = timesheet.people,
            index = index,
            datesScroll = datesScroll,
            sheet = timesheet,
            readOnly = !editing,
            today = today,
            pendingFocus = pendingFocus,
            focus = manager,
            scope = scope,
            peopleScroll = peopleScroll,
            workspace = workspace,
            cellErrors = cellErrors,
        )
    }
    item { footerContent(datesScroll, timesheet, this) }
}

private fun personKey(index: Int, person: TimesheetPerson): Any = person.id

@Composable
private fun stickyHeaderContent(dates: ScrollState, current: Timesheet, today: Int?, scope: LazyItemScope) {
    // fillParentMaxWidth from the item scope makes the header span the full list width.
    Row(
        with(scope) { Modifier.fillParentMaxWidth() }.heightIn(min = 64.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // The 150.dp name column stays outside the horizontal scroll, so names stay put while the
        // days move. The footer uses the same 150.dp, so their columns line up.
        Text("ФИО", Modifier.width(150.dp).padding(6.dp), style=MaterialTheme.typography.labelSmall, color=MaterialTheme.colorScheme.onSurfaceVariant)

        // The header and every person row share the same ScrollState, so all
        // day columns scroll together horizontally.
        Row(Modifier.weight(1f).horizontalScroll(dates)) {
            for (day in 1..current.days) {
                Column(
                    Modifier.width(64.dp).heightIn(min = 64.dp)
                        .background(
                            if (day == today) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("$day", Modifier.semantics { contentDescription="день $day" },
                        style=MaterialTheme.typography.labelSmall,
                        color=MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The total heading sits inside the scrolling row after the last day, in the same
            // position as the footer's grand total cell.
            Text("Итого, ч", Modifier.width(64.dp).padding(4.dp), style=MaterialTheme.typography.labelSmall, color=MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun footerContent(days: ScrollState, sheet: Timesheet, scope: LazyItemScope) {
    Row(with(scope) { Modifier.fillParentMaxWidth() }) {
        Box(Modifier.width(150.dp), content = { totalHoursLabel() })
        Row(Modifier.weight(1f).horizontalScroll(days)) {
            for (day in 1..sheet.days) {
                // Totals are shown with a decimal comma: a day total of 7.5 becomes "7,5".
                // toPlainString avoids exponent forms, so 1E+1 prints as "10".
                TimeCell(sheet.dayTotal(day).toPlainString().replace('.', ','), summary = true, weekend = TimesheetRules.weekend(sheet.year, sheet.month, day), onClick = {})
            }
            // The grand total adds every person's total, starting from zero, so a sheet with no
            // people shows 0.
            val total = sheet.people.fold(BigDecimal.ZERO) { sum, person -> sum + sheet.total(person.id) }
            TimeCell(total.toPlainString().replace('.', ','), summary = true, weekend = false, onClick = {})
        }
    }
}

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectId(state: MutableState<String?>, value: String) { state.value = value }
private fun updateSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedIdOf(state: MutableState<String?>): String? = state.value

private fun emptyActionA() {
}

private fun emptyActionB() {
}

private fun dismissDialog(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, false)
}

// Adds the entry; on success closes the dialog and selects it, otherwise reports the error.
internal fun saveTimesheet(
    workspace: TimesheetWorkspace,
    dialogOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    timesheet: Timesheet,
) {
    // Any exception thrown by add is caught. Its message, or an empty string when it has none,
    // becomes workspace.error, which the screen shows as a notice while the dialog stays open.
    val result = runCatching { workspace.add(timesheet) }
    result.onSuccess {
        setDialogOpen(dialogOpen, false)
        // Writing the new id into the selected state switches the screen to the new sheet's grid.
        selectId(selectedId, timesheet.id)
    }.onFailure {
        workspace.error = it.message.orEmpty()
    }
}

private fun clearPendingId(selectedId: MutableState<String?>) {
    updateSelectedId(selectedId, null)
}

// Removes the entry pending deletion and clears it.
@Composable
private fun ConfirmDeleteButton(
    workspace: TimesheetWorkspace,
    pendingDelete: MutableState<String?>,
    label: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            workspace.remove(selectedIdOf(pendingDelete)!!)
            updateSelectedId(pendingDelete, null)
        },
        content = label,
    )
}

@Composable
private fun DismissDeleteButton(
    pendingDelete: MutableState<String?>,
    label: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = { updateSelectedId(pendingDelete, null) },
        content = label,
    )
}

@Composable
internal fun TimeCell(
    text: String,
    summary: Boolean,
    weekend: Boolean,
    today: Boolean = false,
    onClick: () -> Unit,
) {
    // When today is true, it overrides the summary and weekend colors and adds selected semantics
    // with a spoken description. Otherwise the fill is chosen in this order: summary, then
    // weekend, then plain surface.
    Surface(
        modifier = Modifier
            .width(64.dp)
            .height(54.dp)
            .semantics {
                if (today) {
                    selected = true
                    contentDescription = "$text число, сегодня"
                }
            },
        border = BorderStroke(
            width = if (today) 2.dp else 0.5.dp,
            color = if (today) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.outlineVariant
            },
        ),
        color = if (today) MaterialTheme.colorScheme.primaryContainer
        else when {
            summary -> MaterialTheme.colorScheme.surfaceContainerHigh
            weekend -> MaterialTheme.colorScheme.surfaceContainerLow
            else -> MaterialTheme.colorScheme.surface
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A blank text, including one with only spaces, shows a dash.
            val content = text.ifBlank { "—" }
            val color = if (today) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            Text(content, style = MaterialTheme.typography.labelLarge, color = color)
        }
    }
}

// Editable cell for one person's day: a local draft, focus state and validation message.
@Composable
internal fun EditableTimeCell(
    sheetId: String,
    person: TimesheetPerson,
    day: Int,
    row: Int,
    value: String,
    weekend: Boolean,
    readOnly: Boolean,
    today: Boolean,
    requestFocus: Boolean,
    onFocused: () -> Unit,
    onNext: () -> Unit,
    onValue: (String) -> Unit,
    onError: (String) -> Unit
) {
    // Local draft of the cell text, shown with ',' as decimal separator.
    val draftState = rememberSaveable(sheetId, person.id, day) { mutableStateOf(value.replace('.', ',')) }
    // rememberSaveable is keyed by sheet, person and day, so the cell gets a fresh draft when it
    // is used for another person or day, and the draft survives activity recreation.
    var draft by draftState
    val focusedState = remember { mutableStateOf(false) }
    val focused by focusedState
    // The message is recomputed only when the draft changes. If canonical throws, its message is
    // used; if it succeeds, the message is an empty string.
    val error = remember(draft) { runCatching { TimesheetCellInput.canonical(draft) }.exceptionOrNull()?.message.orEmpty() }
    val focus = remember { FocusRequester() }
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Keyed on requestFocus, this effect runs again only when the flag changes. Waiting one frame
    // lets the focusRequester modifier attach before requestFocus is called.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            withFrameNanos {}
            focus.requestFocus()
        }
    }
    // Every change of the message is reported, including the change back to empty, so the parent
    // can store it or clear it.
    LaunchedEffect(error) { onError(error) }
    // Take over a changed value unless the cell is being edited or holds an invalid draft.
    LaunchedEffect(value, focused) {
        // For example, an incoming value of 7.5 becomes the draft 7,5.
        if (!focused && error.isBlank()) draft = value.replace('.', ',')
    }
    // The background uses a 10% primary tint for today, then the weekend color, then surface. The
    // border grows to 2.dp for focus, error or today, and the error color takes precedence over
    // primary.
    Surface(
        Modifier
            .width(64.dp)
            .height(54.dp),
        color = when {
            today -> MaterialTheme.colorScheme.primary.copy(.10f)
            weekend -> MaterialTheme.colorScheme.surfaceContainerLow
            else -> MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            if (focused || error.isNotBlank() || today) 2.dp else .5.dp,
            when {
                error.isNotBlank() -> MaterialTheme.colorScheme.error
                focused || today -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.outlineVariant
            }
        )
    ) {
        // The draft is committed as its canonical value while typing; Enter or the IME action
        // moves on to the next person.
        editableTimeCellContent(
            requester = focus, bringIntoViewRequester = bring, onFocused = onFocused, scope = scope,
            errorText = error, onNext = onNext, row = row, day = day, person = person, isToday = today,
            text = draftState, onValidation = onError, onCommit = onValue, readOnly = readOnly, focused = focusedState,
        )
    }
}

private fun setEditableTimeCellFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEditableTimeCellText(state: MutableState<String>, value: String) { state.value = value }
private fun editableTimeCellText(state: MutableState<String>): String = state.value
private fun editableTimeCellFocused(state: MutableState<Boolean>): Boolean = state.value

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun editableTimeCellContent(
    requester: FocusRequester,
    bringIntoViewRequester: BringIntoViewRequester,
    onFocused: () -> Unit,
    scope: CoroutineScope,
    errorText: String,
    onNext: () -> Unit,
    row: Int,
    day: Int,
    person: TimesheetPerson,
    isToday: Boolean,
    text: MutableState<String>,
    onValidation: (String) -> Unit,
    onCommit: (String) -> Unit,
    readOnly: Boolean,
    focused: MutableState<Boolean>,
) {
    // On gaining focus the cell calls onFocused and asks its requester to bring it into view in
    // the enclosing scrolling containers. The focused flag is written on every focus change, so
    // the border and dash follow it.
    val focusChanged = remember(onFocused, scope, bringIntoViewRequester) {
        { isFocused: FocusState ->
            setEditableTimeCellFocused(focused, isFocused.isFocused)
            if (isFocused.isFocused) {
                onFocused()
                scope.launch {
                    bringIntoViewRequester.bringIntoView()
                }
            }
            Unit
        }
    }

    // Input is limited to 32 characters; every valid value is committed right away.
    val rawChanged = remember(text, onValidation, onCommit) {
        { next: String ->
            setEditableTimeCellText(text, next.take(32))
            // Validation runs on the stored text after it is cut: pasting 40 characters keeps and
            // checks the first 32. When canonical throws, onCommit is not called, so the sheet
            // keeps its previous value while the draft shows the error.
            val normalized = runCatching { TimesheetCellInput.canonical(editableTimeCellText(text)) }
            onValidation(normalized.exceptionOrNull()?.message.orEmpty())
            normalized.onSuccess { onCommit(it) }
            Unit
        }
    }

    val textStyle = MaterialTheme.typography.labelLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center
    )

    // A text keyboard lets the letter codes from the screen's help text be typed along with
    // numbers. Both Done and Next call onNext only when the text has no error, the same rule as
    // for Enter.
    BasicTextField(
        value = editableTimeCellText(text),
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(requester)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged(focusChanged)
            // Enter moves on to the next cell when the cell has no error.
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && errorText.isBlank()) {
                    // Returning true consumes the key-down Enter. Key-up events, and Enter while
                    // an error is shown, return false and pass on to the field.
                    onNext()
                    true
                } else false
            }
            .testTag("timesheet_cell_${row}_$day")
            .semantics {
                contentDescription =
                    "${person.name}, $day число, часы" +
                        (if (isToday) ", сегодня" else "")
                if (errorText.isNotBlank()) error(errorText)
            },
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(
            onDone = { if (errorText.isBlank()) onNext() },
            onNext = { if (errorText.isBlank()) onNext() },
        ),
        onValueChange = rawChanged,
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { field ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // An empty, unfocused cell shows a dash.
                if (editableTimeCellText(text).isEmpty() && !editableTimeCellFocused(focused)) {
                    Text(
                        text = "—",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // field() is drawn after the dash in the same centered Box, so the input sits on
                // top of it.
                field()
            }
        },
    )
}

@Composable
internal fun CreateTimesheet(
    initialNames: String,
    initialTitle: String,
    onClose: () -> Unit,
    onSave: (Timesheet) -> Unit,
) {
    // Actual content of create timesheet screen (Always displayed in Fullscreen mode)
    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    val calendar = remember { Calendar.getInstance() }

    // These seeds are read only when the dialog enters composition. A blank initial title gives
    // the default title "Табель участка".
    var title = rememberSaveable { mutableStateOf(if (initialTitle.isBlank()) "Табель участка" else initialTitle) }

    var names = rememberSaveable { mutableStateOf(initialNames) }

    // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12. In March it returns 2,
    // giving 3, which maps to TimesheetRules.months[2].
    var month = rememberSaveable { mutableStateOf(calendar.get(Calendar.MONTH) + 1) }

    // The year is kept as text so the field can hold partial input; submitTimesheet parses it.
    var year = rememberSaveable { mutableStateOf(calendar.get(Calendar.YEAR).toString()) }

    // Held with remember rather than rememberSaveable, so the import error, importing flag, loaded table and
    // selection reset when the activity is recreated, while title, names, month and year survive.
    var importError = remember { mutableStateOf("") }

    var importing = remember { mutableStateOf(false) }

    var table = remember { mutableStateOf<TableBook?>(null) }

    var sheetIndex = remember { mutableStateOf(0) }

    var selectedColumn = remember { mutableStateOf(0) }

    // The first row starts at 1, while the sheet and column start at 0.
    var firstRow = remember { mutableStateOf(1) }


    // OpenDocument returns null when the picker is cancelled, and nothing runs in that case. A
    // picked uri starts ImportTimesheetAction, together with the import states, in this
    // composition's coroutine scope.
    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                scope.launch {
                    ImportTimesheetAction(
                        importing,
                        context,
                        uri,
                        table,
                        sheetIndex,
                        firstRow,
                        selectedColumn,
                        importError,
                    )()
                }
            }
        }

    // usePlatformDefaultWidth = false together with fillMaxSize makes the dialog full screen.
    // safeDrawingPadding and imePadding keep the content clear of the system bars and the
    // keyboard.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {

        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()
        ) {
            createTimesheetContent(title, year, month, names, onSave, onClose, launcher, importing, table, sheetIndex, firstRow, selectedColumn, importError, )
        }
    }
}

private fun getNameInput(state: MutableState<String>): String = state.value

private fun getFileText(state: MutableState<String>): String = state.value

private fun getMonth(state: MutableState<Int>): Int = state.value

private fun setMonth(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun getYearText(state: MutableState<String>): String = state.value

private fun readImportError(state: MutableState<String>): String = state.value

private fun isReadingFile(state: MutableState<Boolean>): Boolean = state.value

internal fun readTable(state: MutableState<TableBook?>): TableBook? = state.value

private fun getSheetIndex(state: MutableState<Int>): Int = state.value

internal fun setSheetIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun getColumnIndex(state: MutableState<Int>): Int = state.value

internal fun setColumnIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun getRowIndex(state: MutableState<Int>): Int = state.value

internal fun setRowIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

// Body of the timesheet creation content: a title row with a cancel button, the
// title, month and year inputs, the import button, the sheet card, the names field
// with its count and duplicate warning, a notice, and the save button.
private val namesLabel: @Composable () -> Unit = { Text("Сотрудники (каждый с новой строки)") }

@Composable
fun createTimesheetContent(
    title: MutableState<String>, year: MutableState<String>, monthIndex: MutableState<Int>,
    names: MutableState<String>, onSave: (Timesheet) -> Unit, onBack: () -> Unit,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, importing: MutableState<Boolean>,
    importedBook: MutableState<TableBook?>, sheetIndex: MutableState<Int>,
    selectedRow: MutableState<Int>, selectedColumn: MutableState<Int>, importError: MutableState<String>
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Новый табель", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onBack, content = cancelLabel)
        }
        // weight(1f) with a vertical scroll lets the inputs scroll while the save button stays
        // fixed below them.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(getNameInput(title), { value: String -> onNameChanged(title, value) }, Modifier.fillMaxWidth(), label = titleLabel, singleLine = true)
            // The picker shows months[month - 1], so the month state must stay within 1 to 12. A
            // chosen label maps back through indexOf + 1.
            Picker("Месяц", TimesheetRules.months[getMonth(monthIndex) - 1], TimesheetRules.months) { value: String -> onMonthSelected(monthIndex, value) }
            OutlinedTextField(getYearText(year), { value: String -> onYearChanged(year, value) }, Modifier.fillMaxWidth().numericKeyboard(), label = yearLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // The button is disabled while importing is true, so no second file can be picked
            // during a read.
            OutlinedButton({ launchFilePicker(launcher) }, Modifier.fillMaxWidth().testTag("timesheet_import_names"), enabled = !isReadingFile(importing)) { FilePickerLabel(importing) }
            // The sheet card appears only while a table is loaded. Taking names from it clears the
            // table, which removes the card.
            readTable(importedBook)?.let { book ->
                val sheet = book.sheets[getSheetIndex(sheetIndex)]
                FieldCard { FieldCardContent(book, sheet, names, sheetIndex, selectedRow, selectedColumn, importedBook, importError) }
            }
            OutlinedTextField(getFileText(names), { value: String -> onFileTextChanged(names, value) }, Modifier.fillMaxWidth().testTag("timesheet_names"), label = namesLabel, minLines = 5, maxLines = 12)
            // The count uses the same trim and blank-line filter as submitTimesheet, so the text
            // "A\n\n B " counts 2.
            val employees = getFileText(names).lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            Text("Сотрудников: ${employees.size}", style = MaterialTheme.typography.bodySmall)
            // Duplicates are compared after trimming. They are only warned about; every one still
            // becomes its own person.
            if (employees.distinct().size != employees.size) Text("Совпадающие фамилии будут отдельными строками. Уточните ФИО, если это разные люди.", style = MaterialTheme.typography.bodySmall)
            // Import errors and errors from creating the sheet both land in this state and share
            // this notice.
            if (readImportError(importError).isNotBlank()) Notice(readImportError(importError), true)
        }
        // The save button stays outside the scroll area. It only builds the sheet and passes it to
        // onSave; closing the dialog is up to onSave.
        Button({ submitTimesheet(onSave, title, year, monthIndex, names, importError) }, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("timesheet_save_new"), content = createAndSaveLabel)
    }
}

private val titleLabel: @Composable () -> Unit = { Text("Название") }

private fun onNameChanged(nameInput: MutableState<String>, it: String) {
    // Titles are cut to 180 characters. Years are cut to 4 and the names text to 55000 by the
    // handlers below.
    setNameInput(nameInput, it.take(180))
}

private fun onMonthSelected(month: MutableState<Int>, it: String) {
    setMonth(month, TimesheetRules.months.indexOf(it) + 1)
}

private fun onYearChanged(yearText: MutableState<String>, it: String) {
    setYearText(yearText, it.take(4))
}

private fun launchFilePicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // TableFiles.types is the array of MIME types the document picker accepts.
    launcher.launch(TableFiles.types)
}

@Composable
private fun RowScope.FilePickerLabel(readingFile: MutableState<Boolean>) {
    Text(if (isReadingFile(readingFile)) "Читаю файл…" else "Загрузить фамилии из Excel / CSV")
}

@Composable
private fun ColumnScope.FieldCardContent(
    book: TableBook,
    sheet: TableSheet,
    fileText: MutableState<String>,
    sheetIndex: MutableState<Int>,
    rowIndex: MutableState<Int>,
    columnIndex: MutableState<Int>,
    loadedBook: MutableState<TableBook?>,
    error: MutableState<String>
) {
    // Choosing another sheet also resets the first row and the column through onSheetPicked.
    SheetPicker(book, getSheetIndex(sheetIndex)) { onSheetPicked(book, sheetIndex, rowIndex, columnIndex, it) }
    ColumnPicker(
        label = "Столбец фамилии / ФИО",
        sheet = sheet,
        header = 0,
        selected = getColumnIndex(columnIndex),
        onChange = { onColumnPicked(columnIndex, it) }
    )
    // Only the first 30 rows are offered. Each label shows the row number and its cells joined by
    // " · ", cut to 65 characters. A choice's index is its position in sheet.rows, not row.number.
    val rowChoices = sheet.rows.take(30).map { row ->
        val cells = row.cells.joinToString(" · ")
        "Строка ${row.number}: ${cells.take(65)}"
    }
    val selectedRow = getRowIndex(rowIndex)
    // A stored index outside the choices falls back to the first label, or to an empty string when
    // the sheet has no rows.
    Picker(
        label = "Первая строка с человеком",
        value = rowChoices.getOrElse(selectedRow) { rowChoices.firstOrNull().orEmpty() },
        options = rowChoices,
        onValue = { onFirstRowPicked(rowChoices, rowIndex, it) }
    )
    // Up to four rows are previewed, starting at the chosen first row.
    sheet.rows.drop(getRowIndex(rowIndex)).take(4).forEach { row ->
        RowPreview(row)
    }
    // The row and column states are read inside onCreateClick at click time. The current choices
    // are therefore used even though the lambda is remembered only per sheet and names state.
    val onCreate = remember(sheet, fileText) {
        { onCreateClick(sheet, rowIndex, columnIndex, fileText, loadedBook, error) }
    }
    Button(onCreate, Modifier.fillMaxWidth()) { Text("Взять фамилии из таблицы") }
}

private fun onSheetPicked(book: TableBook, sheetIndex: MutableState<Int>, rowIndex: MutableState<Int>, columnIndex: MutableState<Int>, index: Int) {
    setSheetIndex(sheetIndex, index)
    // A sheet with more than one row starts at index 1, after row 0, which ColumnPicker receives
    // as its header. A sheet with 10 rows starts at 1; a sheet with one row starts at 0.
    setRowIndex(rowIndex, if (book.sheets[index].rows.size > 1) 1 else 0)
    setColumnIndex(columnIndex, 0)
}

private fun onColumnPicked(columnIndex: MutableState<Int>, it: Int) {
    setColumnIndex(columnIndex, it)
}

private fun onFirstRowPicked(rowChoices: List<String>, rowIndex: MutableState<Int>, label: String) {
    // The label is mapped back with indexOf, so the index is the label's position among the first
    // 30 rows.
    setRowIndex(rowIndex, rowChoices.indexOf(label))
}

private fun onCreateClick(sheet: TableSheet, rowIndex: MutableState<Int>, columnIndex: MutableState<Int>, fileText: MutableState<String>, loadedBook: MutableState<TableBook?>, error: MutableState<String>) {
    runCatching {
        // TimesheetRules.names gets the sheet, the first row index and the column index. On
        // success its names replace the names text, one per line.
        TimesheetRules.names(sheet, getRowIndex(rowIndex), getColumnIndex(columnIndex)).joinToString("\n")
    }.onSuccess {
        setFileText(fileText, it)
        // Clearing the loaded book removes the sheet card, and the empty error hides any earlier
        // notice. On failure the book stays, so another row or column can be tried.
        setLoadedBook(loadedBook, null)
        setError(error, "")
    }.onFailure { setError(error, it.message.orEmpty()) }
}

private fun onFileTextChanged(fileText: MutableState<String>, it: String) {
    setFileText(fileText, it.take(55000))
}

private fun trimText(it: String) = it.trim()
private fun isNotEmptyText(it: String) = it.isNotEmpty()

private fun submitTimesheet(onCreate: (Timesheet) -> Unit, nameInput: MutableState<String>, yearText: MutableState<String>, month: MutableState<Int>, fileText: MutableState<String>, error: MutableState<String>) {
    // A failure from TimesheetRules.create, or the year check, is caught and its message goes to
    // the notice. A created sheet goes to onCreate, which in CreateTimesheet is the onSave that
    // leads to saveTimesheet.
    runCatching {
        // A year that is not an integer throws here with its own message, before
        // TimesheetRules.create is called.
        TimesheetRules.create(
            title = getNameInput(nameInput),
            year = getYearText(yearText).toIntOrNull() ?: throw IllegalArgumentException("Год: введите целое число"),
            month = getMonth(month),
            names = getFileText(fileText).lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        )
    }.onSuccess(onCreate).onFailure { setError(error, it.message.orEmpty()) }
}

private fun setFirstText(state: MutableState<String>, value: String) { state.value = value }
private fun setSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setThirdText(state: MutableState<String>, value: String) { state.value = value }
private fun setFourthText(state: MutableState<String>, value: String) { state.value = value }
private fun setCellValues(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }
private fun setPendingFocus(state: MutableState<TimesheetCellTarget?>, value: TimesheetCellTarget?) { state.value = value }
private fun setEditedText(state: MutableState<String>, value: String) { state.value = value }
private fun setNameInput(state: MutableState<String>, value: String) { state.value = value }
private fun setFileText(state: MutableState<String>, value: String) { state.value = value }
private fun setYearText(state: MutableState<String>, value: String) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun setLoadedBook(state: MutableState<TableBook?>, value: TableBook?) { state.value = value }
