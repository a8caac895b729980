/*
 * Shows a Compose screen that lists the workspace's bill-of-materials documents and lets the user
 * open one or create a new one, with an optional sync button. The workspace supplies the current
 * document, the saved documents, readiness and offline state, and the screen refreshes the saved
 * list once the workspace is ready. Opening and creating both go through a local task helper that
 * runs one suspend action at a time and shows a progress bar while it runs. The helper reports any
 * failure message and calls onOpen only after the action succeeds. Read-only mode still allows
 * opening but disables creating.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.ToolHeading
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onSync is called directly rather than through task, so it neither sets busy nor reports errors
 * here. readOnly only disables the create button.
 */
@Composable
fun BomLibraryScreen(
    workspace: BomWorkspace,
    onOpen: () -> Unit,
    onSync: (() -> Unit)? = null,
    readOnly: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    var showCreateDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // While true, busy disables the buttons, the row clicks and the dialog field, and it makes
    // task ignore new calls.
    var busy by remember { mutableStateOf(false) }
    // Holds the last failure message. A blank value shows nothing.
    var error by remember { mutableStateOf("") }

    // Keyed on ready, so the effect restarts whenever ready changes but refreshes only when it is
    // true.
    LaunchedEffect(workspace.ready) {
        if (workspace.ready) workspace.refreshDocuments()
    }

    // The current document goes first and distinctBy keeps the first pair for each id, so the
    // current title wins and no row is duplicated. For example, current (a,"X") with saved
    // [(a,"Y"),(b,"Z")] gives [(a,"X"),(b,"Z")]. This also keeps the LazyColumn keys unique.
    val documents = (listOf(workspace.documentId to workspace.documentTitle) + workspace.savedDocuments)
        .distinctBy { it.first }

    // busy is checked and set synchronously before launching, so a second tap that arrives before
    // recomposition is dropped instead of queued.
    fun task(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A null message becomes an empty string, which the error Text skips because it is
                // blank.
                error = cause.message.orEmpty()
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ToolHeading("Ведомости", "bom_library")
            }
            if (onSync != null) {
                TextButton(onClick = onSync, enabled = !busy, modifier = Modifier.padding(end = 12.dp)) {
                    Text("Синхронизировать")
                }
            }
        }
        if (readOnly) {
            Text(
                "Редактирование выключено для компании. Сохранённые ведомости можно открыть и выгрузить.",
                modifier = Modifier.padding(16.dp),
            )
        }
        if (error.isNotBlank()) Text(error, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        // The bar also shows while the workspace is not yet ready, before any task has started.
        if (busy || !workspace.ready) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(
            onClick = {
                newName = "Ведомость ${documents.size + 1}"
                showCreateDialog = true
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 52.dp).testTag("bom_create_document"),
            enabled = workspace.ready && !busy && !readOnly,
        ) {
            Text("Создать ведомость")
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(documents, key = { it.first }) { document ->
                val (documentId, title) = document
                // Compares ids only, so the row for the current document shows as open even though
                // its title may differ from the saved entry's title.
                val active = workspace.documentId == documentId
                Row(
                    Modifier.fillMaxWidth()
                        .semantics {
                            contentDescription = if (active) "Открыта ведомость $title" else "Открыть ведомость $title"
                            stateDescription = if (active) "Текущая ведомость" else "Сохранённая ведомость"
                        }
                        .clickable(enabled = !busy) {
                            // onOpen runs only if openDocument returns without throwing.
                            task {
                                workspace.openDocument(documentId)
                                onOpen()
                            }
                        }
                        .heightIn(min = 72.dp)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, maxLines = 2, fontWeight = FontWeight.SemiBold)
                        // isOffline belongs to the whole workspace, so every row shows the same
                        // kind of label.
                        Text(
                            if (workspace.isOffline) "Офлайн-сессия${if (active) " · выбрана" else ""}"
                            else "Облачная ведомость${if (active) " · выбрана" else ""}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(if (active) "Открыта" else "Открыть", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }

    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { if (!busy) showCreateDialog = false },
            title = { Text("Создать ведомость") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it.take(180) },
                    label = { Text("Название") },
                    singleLine = true,
                    enabled = !busy,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        task {
                            val name = newName
                            // The dialog closes and the field clears only after createDocument
                            // returns. On failure the dialog stays open with the typed name, and
                            // the error appears on the screen behind it.
                            workspace.createDocument(name)
                            showCreateDialog = false
                            newName = ""
                            onOpen()
                        }
                    },
                    enabled = newName.isNotBlank() && !busy,
                ) {
                    Text("Создать")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }, enabled = !busy) {
                    Text("Отмена")
                }
            },
        )
    }
}
