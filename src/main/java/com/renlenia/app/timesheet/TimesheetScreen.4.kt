package com.renlenia.app.timesheet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val focusChanged = remember(onFocused, scope, bringIntoViewRequester) {
        { isFocused: FocusState ->
            setEditableTimeCellFocused(focused, isFocused.isFocused)
            // Only gaining focus reports the cell and scrolls it into view; losing focus just
            // clears the flag.
            if (isFocused.isFocused) {
                onFocused()
                // bringIntoView suspends, so it runs in the caller's scope instead of inside the
                // focus callback.
                scope.launch {
                    bringIntoViewRequester.bringIntoView()
                }
            }
            // Without this, the lambda would end on an if without an else instead of returning
            // Unit.
            Unit
        }
    }

    // Input is limited to 32 characters; every valid value is committed right away.
    val rawChanged = remember(text, onValidation, onCommit) {
        { next: String ->
            setEditableTimeCellText(text, next.take(32))
            // canonical throws on invalid input. The text is read back after the 32-character cut,
            // so validation sees what the field shows.
            val normalized = runCatching { TimesheetCellInput.canonical(editableTimeCellText(text)) }
            // On success this passes an empty message, which clears any earlier error for the
            // cell.
            onValidation(normalized.exceptionOrNull()?.message.orEmpty())
            // Invalid text stays in the field but is never committed, so the last valid value is
            // kept.
            normalized.onSuccess { onCommit(it) }
            Unit
        }
    }

    val textStyle = MaterialTheme.typography.labelLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center
    )

    // readOnly blocks edits only; focus, scrolling and Enter navigation still work.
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
                    onNext()
                    // Returning true consumes Enter so the field does not also handle it. With an
                    // error, false lets the key through.
                    true
                } else false
            }
            .testTag("timesheet_cell_${row}_$day")
            .semantics {
                // For day 5 on today's date, this ends with ", 5 число, часы, сегодня".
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
                    // The dash is drawn under the field and hidden on focus, so the cursor shows
                    // in an empty cell.
                    Text(
                        text = "—",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // field() must always run, or the text and cursor are not drawn.
                field()
            }
        },
    )
}
