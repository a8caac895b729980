package com.renlenia.app.timesheet

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The search text starts as null, not an empty string, and dismissSearch returns it to null.
 */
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

/**
 * Moves focus to the next cell after [row] and [column]; when there is no next cell,
 * clears the pending focus and the focus.
 */
private fun nextPerson(
    timesheet: Timesheet,
    manager: FocusManager,
    scope: CoroutineScope,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    peopleScroll: LazyListState,
    row: Int,
    column: Int,
) {
    // The number of people bounds the rows; a null target means the last cell has been passed.
    val target = TimesheetNavigation.next(row = row, column = column, rows = timesheet.people.size)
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
        // Scrolling only when the row is off screen keeps the list still when moving between
        // visible rows.
        if (!rowVisible) peopleScroll.scrollToItem(target.row + 1)
        // This runs after scrollToItem has returned, so the target row has been laid out before it
        // is marked for focus.
        setPendingFocus(pendingFocus, target)
    }
}

private fun retryLoad(workspace: TimesheetWorkspace) {
    workspace.retry()
}

private fun LazyListScope.sheetList(
    workspace: TimesheetWorkspace,
    selection: MutableState<String?>,
    isAdmin: Boolean,
    loadedAt: MutableState<String?>,
) {
    // When there are no sheets, the hint is the only item, since itemsIndexed adds nothing for an
    // empty list.
    if (workspace.sheets.isEmpty()) item { NoSheetsHint() }
    itemsIndexed(
        items = workspace.sheets,
        key = { _, s -> s.id },
    ) { _, sheet ->
        SheetCard(
            sheet = sheet,
            selection = selection,
            isAdmin = isAdmin,
            loadedAt = loadedAt,
        )
    }
}

private fun resetFields(
    people: MutableState<String?>,
    title: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    setPeopleText(people, "")
    setTitleText(title, "")
    writeFlag(busy, true)
}

/** Clears the focus and the search text. */
private fun dismissSearch(manager: FocusManager, state: MutableState<String?>) {
    manager.clearFocus()
    setSearchText(state, null)
}

/** Clears the focus and the pending cell, then scrolls to the given day. */
private fun jumpToCell(
    manager: FocusManager,
    scope: CoroutineScope,
    state: MutableState<TimesheetCellTarget?>,
    timesheet: ScrollState,
    body: Int?,
    day: Int,
) {
    manager.clearFocus()
    // Dropping the pending target first stops an earlier cell from taking focus back after the
    // jump.
    setPendingFocus(state, null)
    scope.launch {
        scrollToTimesheetCell(timesheet, body, day)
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
    // Busy is set before the coroutine starts, so ShareLabel switches to its preparing text at
    // once.
    writeBusy(busy, true)
    // Take the sheet with the same id from the workspace.
    val current = workspace.sheets.first { it.id == picked.id }
    scope.launch {
        shareTimesheet(context, current, workspace, busy)
    }
}

private fun fillEditor(
    sheet: Timesheet,
    people: MutableState<String?>,
    title: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Names go one per line; with no people the text is empty.
    setPeopleText(people, sheet.people.joinToString("\n") { it.name })
    setTitleText(title, sheet.title)
    writeFlag(busy, true)
}

private fun LazyListScope.peopleSection(
    timesheet: Timesheet,
    editing: Boolean,
    tags: MutableState<Map<String, String>>,
    daySums: ScrollState,
    gridWidth: Int?,
    pendingFocus: MutableState<TimesheetCellTarget?>,
    manager: FocusManager,
    scope: CoroutineScope,
    peopleScroll: LazyListState,
    workspace: TimesheetWorkspace,
) {
    // The header must stay the first item, because nextPerson scrolls to index row + 1 on that
    // basis.
    stickyHeader { stickyHeaderContent(daySums, timesheet, gridWidth, this) }
    itemsIndexed(
        items = timesheet.people,
        key = ::personKey,
    ) { _, person ->
        PersonCard(
            timesheet = timesheet,
            person = person,
            editing = editing,
            tags = tags,
            daySums = daySums,
            gridWidth = gridWidth,
            pendingFocus = pendingFocus,
            // Moves to the cell after the given row and column.
            onNextPerson = { row, column ->
                nextPerson(
                    row = row,
                    column = column,
                    timesheet = timesheet,
                    manager = manager,
                    scope = scope,
                    pendingFocus = pendingFocus,
                    peopleScroll = peopleScroll,
                )
            },
            workspace = workspace,
        )
    }
    // The footer comes after every person row, so it never shifts the row + 1 indexes.
    item { footerContent(daySums, timesheet, this) }
}
