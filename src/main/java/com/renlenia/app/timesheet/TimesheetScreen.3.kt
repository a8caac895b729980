package com.renlenia.app.timesheet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Editable cell for one person's day: a local draft, focus state and validation message.
@Composable
private fun EditableTimeCell(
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
    var draft by rememberSaveable(sheetId, person.id, day) { mutableStateOf(value.replace('.', ',')) }
    var focused by remember { mutableStateOf(false) }
    // Blank means the draft is a valid entry. Otherwise it holds the message thrown by
    // TimesheetCellInput.canonical, recomputed only when the draft changes.
    val error = remember(draft) { runCatching { TimesheetCellInput.canonical(draft) }.exceptionOrNull()?.message.orEmpty() }
    val focus = remember { FocusRequester() }
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Keyed on the flag, so focus is requested only when requestFocus turns true, not on every
    // recomposition.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            // Waits one frame so the text field is laid out and the requester is attached before
            // focus is requested.
            withFrameNanos {}
            focus.requestFocus()
        }
    }
    fun scrollIntoView() {
        scope.launch { bring.bringIntoView() }
    }
    // Reports every change upward, including the empty string once the draft becomes valid again.
    LaunchedEffect(error) { onError(error) }
    // Take over a changed value unless the cell is being edited or holds an invalid draft.
    LaunchedEffect(value, focused) {
        if (!focused && error.isBlank()) draft = value.replace('.', ',')
    }
    Surface(
        Modifier
            .width(64.dp)
            .height(54.dp),
        color = when {
            // Today takes precedence over the weekend shading.
            today -> MaterialTheme.colorScheme.primary.copy(.10f)
            weekend -> MaterialTheme.colorScheme.surfaceContainerLow
            else -> MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            if (focused || error.isNotBlank() || today) 2.dp else .5.dp,
            when {
                // The error colour takes precedence over the focus and today colours.
                error.isNotBlank() -> MaterialTheme.colorScheme.error
                focused || today -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.outlineVariant
            }
        )
    ) {
        BasicTextField(
            value = draft,
            readOnly = readOnly,
            onValueChange = {
                draft = it
                // Commit and move on as soon as the text is a valid entry.
                if (!readOnly && runCatching { TimesheetCellInput.canonical(it) }.isSuccess) {
                    // The value is stored before focus moves on, so the next cell sees it already
                    // committed.
                    onValue(it)
                    onNext()
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            keyboardActions = KeyboardActions(onDone = { onNext() }),
            textStyle = MaterialTheme.typography.bodySmall.copy(
                color = LocalContentColor.current,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .bringIntoViewRequester(bring)
                .onFocusChanged {
                    // While this stays true, the effect above ignores outside value changes so
                    // typing isn't overwritten.
                    focused = it.isFocused
                    if (it.isFocused) onFocused()
                    // Scroll the cell into view now and once more after a short delay.
                    if (it.isFocused) {
                        scrollIntoView()
                        scope.launch {
                            // The second scroll catches layout shifts that happen shortly after
                            // focus is gained.
                            kotlinx.coroutines.delay(250)
                            scrollIntoView()
                        }
                    }
                }
                .focusRequester(focus)
                .fillMaxSize()
                .wrapContentSize(Alignment.Center),
            decorationBox = { inner -> Box(Modifier.sizeIn(minWidth = 32.dp), contentAlignment = Alignment.Center) { inner() } }
        )
    }
}

/**
 * Note cell for one person's day. It reports through onState whether the note panel is showing.
 */
@Composable
private fun NoteCellFor(
    sheetId: String,
    person: TimesheetPerson,
    day: Int,
    note: String,
    onNote: (String) -> Unit,
    onState: (Boolean) -> Unit
) {
    // Seeded from note only when first created for this sheet, person and day, and survives
    // recreation under the same keys.
    var value by rememberSaveable(sheetId, person.id, day) { mutableStateOf(note) }
    var expanded by rememberSaveable(sheetId, person.id, day) { mutableStateOf(false) }
    // The panel is visible when it is expanded or already holds text, matching the
    // AnimatedVisibility condition below.
    LaunchedEffect(expanded, value) { onState(expanded || value.isNotBlank()) }
    LaunchedEffect(expanded) { if (!expanded) onState(false) }
    Column(Modifier.padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Empty cells stay quiet; a saved note opens by itself and can be folded up.
        AnimatedVisibility(expanded || value.isNotBlank()) {
            Surface(
                Modifier.fillMaxWidth(),
                color = Med.slate.copy(.06f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(.5.dp, Med.slate.copy(.22f))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(
                        value = value,
                        onValueChange = {
                            value = it
                            onNote(it)
                            onState(expanded || it.isNotBlank())
                        },
                        textStyle = MaterialTheme.typography.bodySmall.copy(color = Med.slate),
                        cursorBrush = SolidColor(Med.slate),
                        decorationBox = { inner ->
                            Box(Modifier.padding(10.dp)) {
                                // The placeholder is drawn under the field only while the note is
                                // blank.
                                if (value.isBlank()) Text("note", color = Med.slate.copy(.36f), style = MaterialTheme.typography.bodySmall)
                                inner()
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Collapsing hides the panel only if the note is blank, so the state reported
                    // here follows the text.
                    IconButton({ expanded = false; onState(value.isNotBlank()) }, Modifier.size(34.dp)) {
                        androidx.compose.material3.Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Collapse pole", tint = Med.slate)
                    }
                }
            }
        }
        // The open button shows whenever the panel is not expanded, even beside a visible saved
        // note.
        if (!expanded) {
            OutlinedButton(
                onClick = { expanded = true; onState(true) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                modifier = Modifier.height(34.dp)
            ) {
                androidx.compose.material3.Icon(Icons.Rounded.FormatListBulleted, contentDescription = null, tint = Med.slate)
                Spacer(Modifier.width(4.dp))
                Text("Pole", color = Med.slate, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
