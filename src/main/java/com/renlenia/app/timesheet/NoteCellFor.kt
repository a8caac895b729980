/*
 * Renders one editable note cell for a person on one day of a sheet. The typed text and an
 * expanded flag live in saveable state keyed by sheet id, person id and day. Every edit goes
 * straight to onNote, while onState receives whether the cell is currently open, meaning expanded
 * or holding non-blank text. The text field shows only while the cell is open. The outlined button
 * that expands it shows whenever the cell is not expanded, so a collapsed cell with text shows
 * both.
 */
package com.renlenia.app.timesheet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun NoteCellFor(
    sheetId: String,
    person: TimesheetPerson,
    day: Int,
    note: String,
    onNote: (String) -> Unit,
    onState: (Boolean) -> Unit
) {
    // The note argument is read only when no saved state exists for this key triple; a later
    // change of note with the same sheet, person and day does not replace what is shown.
    var value by rememberSaveable(sheetId, person.id, day) { mutableStateOf(note) }
    var expanded by rememberSaveable(sheetId, person.id, day) { mutableStateOf(false) }
    // Re-reports the open flag after any change of either state, including the first composition,
    // so the caller learns that a saved non-blank note is open without any click.
    LaunchedEffect(expanded, value) { onState(expanded || value.isNotBlank()) }
    // Runs on each change of expanded; when the cell has just been folded with blank text, it
    // repeats the closed report.
    LaunchedEffect(expanded) { if (!expanded && value.isBlank()) onState(false) }
    Column(Modifier.padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Empty cells stay quiet; a saved note opens by itself and can be folded up.
        AnimatedVisibility(expanded || value.isNotBlank()) {
            Surface(
                Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(.06f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(.5.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(.22f))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke updates local state, forwards the text to onNote and reports
                    // the open flag at once, rather than waiting for the effect after
                    // recomposition.
                    BasicTextField(
                        value = value,
                        onValueChange = {
                            value = it
                            onNote(it)
                            onState(expanded || it.isNotBlank())
                        },
                        textStyle = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurfaceVariant),
                        decorationBox = { inner ->
                            Box(Modifier.padding(10.dp)) {
                                // The placeholder is drawn under the inner field in the Box; text
                                // made only of spaces still counts as blank, so the placeholder
                                // stays visible.
                                if (value.isBlank()) Text("note", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(.36f), style = MaterialTheme.typography.bodySmall)
                                inner()
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Folding clears expanded, but the field stays visible while its text is
                    // non-blank; only with blank text does the visibility condition turn false and
                    // the field animate away.
                    IconButton({ expanded = false; onState(value.isNotBlank()) }, Modifier.size(34.dp)) {
                        androidx.compose.material3.Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Collapse pole", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Hidden while expanded; clicking it shows the field and reports the cell as open
        // immediately.
        if (!expanded) {
            OutlinedButton(
                onClick = { expanded = true; onState(true) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                modifier = Modifier.height(34.dp)
            ) {
                androidx.compose.material3.Icon(Icons.Rounded.FormatListBulleted, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                Text("Pole", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
