/*
 * Renders the timesheet feature as one screen that switches between a list of saved sheets and the
 * hour grid of the selected sheet, by matching a saveable selected id against workspace.sheets.
 * The screen state lives here: the selected id, the create dialog seeds, the pending delete id,
 * the per-cell error messages and the pending focus target. Helpers such as peopleSection,
 * fillEditor and saveTimesheet receive this state and write back into it. Data comes in through
 * TimesheetWorkspace (sheets, ready, error, pending, dirty) and goes out through its add, remove,
 * share and retry calls. The create dialog and the delete confirmation are composed after the main
 * column.
 */
package com.renlenia.app.timesheet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.Notice
import com.renlenia.app.design.ToolHeading
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun TimesheetScreen(
    workspace: TimesheetWorkspace,
    now: Calendar = Calendar.getInstance(),
    readOnly: Boolean = false,
    onSync: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = LocalFocusManager.current

    val selection = rememberSaveable { mutableStateOf<String?>(null) }
    var selected by selection

    // An id pushed into workspace.requestedId opens that sheet once. Setting it back to null stops
    // the effect from reselecting the sheet after the user goes back, and lets the same id be
    // requested again later.
    LaunchedEffect(workspace.requestedId) {
        workspace.requestedId?.let {
            selected=it
            workspace.requestedId=null
        }
    }

    val createOpen = rememberSaveable { mutableStateOf(false) }
    var showCreate by createOpen
    // Seed text for the create dialog: createFrom holds the employee names, one per line, and
    // createTitle holds the title. resetFields empties both, and fillEditor copies them from the
    // open sheet.
    val createFrom = rememberSaveable { mutableStateOf<String?>("") }
    val createTitle = rememberSaveable { mutableStateOf<String?>("") }
    var deleteId by rememberSaveable { mutableStateOf<String?>(null) }
    // Cell errors keyed by "sheetId/personId/day"
    val cellState = rememberSaveable { mutableStateOf(emptyMap<String,String>()) }
    // cellState itself goes to peopleSection, which stores the messages. Here it is only read, to
    // block sharing and to show the first message for the open sheet.
    val cells by cellState
    // Held with plain remember, so a pending focus target is not restored after the activity is
    // recreated, unlike the selection and dialog state above.
    val pendingFocus = remember { mutableStateOf<TimesheetCellTarget?>(null) }
    var sharing by remember { mutableStateOf(false) }

    // A selected id that no longer matches any sheet, for example after remove, gives null, and
    // the list is shown instead of the grid.
    val current = workspace.sheets.find { it.id == selected }
    val today = current?.let { TimesheetNavigation.todayDay(it.year, it.month, now) }
    val dates = rememberScrollState()
    val people = rememberLazyListState()
    // 64.dp is also the width of each day column in the grid, so (day - 1) * dayWidth is that
    // day's horizontal offset. At a density of 2, day 15 gives 14 * 128 = 1792 px.
    val dayWidth = with(LocalDensity.current) { 64.dp.roundToPx() }

    // Opening another sheet resets the vertical scroll to index 0, the sticky day header.
    LaunchedEffect(current?.id) { if (current != null) people.scrollToItem(0) }
    LaunchedEffect(current?.id, today) {
        if (current == null) return@LaunchedEffect
        // Wait for the first frame so the grid is laid out before scrolling
        withFrameNanos { }
        // When the sheet has no today, the scroll goes to day 1, which is offset 0.
        dates.scrollTo(((today ?: 1) - 1) * dayWidth)
    }

    // Back is intercepted only while the grid is shown; on the list it falls through to the normal
    // back handling.
    BackHandler(enabled = current != null) {
        manager.clearFocus()
        selected = null
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment=Alignment.CenterVertically
        ){
            Box(Modifier.weight(1f)) {
                ToolHeading("Табель","timesheet")
            }

            if(onSync!=null){
                TextButton(
                    onSync,
                    Modifier.padding(end=12.dp)
                ){
                    Text("Синхронизация")
                }
            }
        }

        if (readOnly) {
            Text(
                "Функция выключена для компании. Просмотр и выгрузка сохранённых табелей доступны.",
                Modifier.padding(16.dp)
            )
        }

        // Failures from saveTimesheet are also written into workspace.error and shown here. Hide
        // only blanks the text, while the second button calls workspace.retry through retryLoad.
        if(workspace.error.isNotBlank()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Notice(workspace.error, true)
                TextButton({ workspace.error = "" }) { Text("Скрыть") }
                TextButton({ retryLoad(workspace) }, content = repeatSaveReadLabel)
            }
        }

        if (!workspace.ready) {
            // The progress bar is hidden while an error is shown, so a failed load shows only the
            // notice and its retry action.
            if (workspace.error.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
        } else if (current == null) {
            // weight(1f) lets the list take the free space, which keeps the create button below it
            // at the bottom.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (workspace.sheets.isEmpty()) item(content = createTableHintItem)
                items(workspace.sheets, key = { it.id }) { sheet ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton({ selected = sheet.id }, Modifier.weight(1f)) { Text(sheet.title) }
                        TextButton({ deleteId = sheet.id }, enabled = !readOnly) { Text("Удалить") }
                    }
                }
            }
            // resetFields clears both seeds and then opens the dialog. With a blank title,
            // CreateTimesheet starts from its default title.
            Button(
                { resetFields(createFrom, createTitle, createOpen) },
                enabled = !readOnly,
                modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 52.dp)
                    .testTag("timesheet_create")
            ) { Text("Создать табель") }
        } else {
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(current.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton({ manager.clearFocus(); selected = null }) { Text("Назад") }
                }

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val month = TimesheetRules.months[current.month-1]
                    // pending > 0 is checked before dirty, so the label reads as saving while a
                    // save runs, even if unsaved changes exist.
                    val save = when {
                        workspace.pending > 0 -> "Сохраняется…"
                        workspace.dirty -> "Есть несохранённые изменения"
                        else -> "Сохранено на телефоне"
                    }
                    Text(
                        "$month ${current.year} · $save",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    if (today != null) {
                        TextButton({
                            // jumpToCell clears focus and any pending focus target before
                            // scrolling, so no cell that gains focus can pull the view away from
                            // today.
                            jumpToCell(manager, scope, pendingFocus, dates, dayWidth, today)
                        }, modifier = Modifier.heightIn(min = 48.dp).testTag("timesheet_today")) {
                            Text("Сегодня, $today")
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sharing is disabled while a share runs, or while any cell of this sheet has
                    // an error message, found by the "sheetId/" prefix of the keys.
                    val blocked =
                        sharing || cells.keys.any{it.startsWith("${current.id}/")}

                    OutlinedButton(
                        {
                            manager.clearFocus()
                            // The flag is reset in finally, so the button returns to its normal
                            // label whether share returns or throws.
                            scope.launch {
                                sharing = true
                                try {
                                    workspace.share(context, current)
                                } finally {
                                    sharing = false
                                }
                            }
                        },
                        enabled=!blocked,
                        modifier = Modifier.weight(1f).testTag("timesheet_share")
                    ) { Text(if (sharing) "Готовим файл…" else "Поделиться") }
                    // Copy seeds the create dialog with this sheet's title and people, so a new
                    // sheet can start from them.
                    TextButton(
                        { fillEditor(current, createFrom, createTitle, createOpen) },
                        enabled = !readOnly
                    ) { Text("Копировать") }
                }

                Text(
                    "Enter — следующий сотрудник. Часы сохраняются автоматически. В — выходной, ОТ — отпуск, Б — больничный. Пусто — не заполнено; 0 — явно ноль.",
                    style = MaterialTheme.typography.bodySmall
                )

                // Only one message for this sheet is shown: the first in the map's iteration
                // order.
                cells.entries.firstOrNull { it.key.startsWith("${current.id}/") }?.value?.let {
                    Text(
                        it,
                        Modifier.testTag("timesheet_cell_error"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Row(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    Modifier.fillMaxSize().testTag("timesheet_grid"),
                    state = people,
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // editing is passed as the inverse of readOnly, so in read-only mode the cells
                    // are still shown but cannot be edited.
                    peopleSection(current, !readOnly, cellState, dates, today, pendingFocus, manager, scope, people, workspace)
                }
            }
        }
    }

    // The dialog leaves composition when closed. Its saveable fields are therefore seeded again
    // from createFrom and createTitle on every open.
    if(showCreate) {
        CreateTimesheet(
            createFrom.value.orEmpty(),
            createTitle.value.orEmpty(),
            {showCreate=false},
            {
                // On success, saveTimesheet closes the dialog and writes the new id into
                // selection, which switches to that sheet's grid. On failure the dialog stays open
                // and the message goes to workspace.error.
                saveTimesheet(workspace, createOpen, selection, it)
            }
        )
    }

    if(deleteId!=null) {
        AlertDialog(
            onDismissRequest = {deleteId=null},
            confirmButton={
                TextButton({
                    deleteId?.let { workspace.remove(it) }
                    deleteId=null
                }){Text("Удалить")}
            },
            dismissButton={TextButton({deleteId=null}){Text("Отмена")}},
            title={Text("Удалить табель?")},
            text={Text("Табель будет удалён с телефона.")}
        )
    }
}
