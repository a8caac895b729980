/*
 * Shows a dialog that syncs personal BOM documents and timesheets with the web account the client
 * is signed into, and can open a saved BOM on the phone. When the dialog appears it refreshes the
 * BOM document list. Pressing the confirm button looks up the current user id on the IO
 * dispatcher, then passes that id and the two checkbox choices to PersonalDocumentSync.run. A busy
 * flag locks every control while work runs, and a message string shows progress, the final result
 * or an error. The kind argument narrows the dialog to "bom" or "timesheet"; null shows both
 * options plus the list of saved documents.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.timesheet.TimesheetWorkspace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Явная синхронизация BOM/табелей с текущим аккаунтом веб-сервера. */
@Composable
fun PersonalDocumentsDialog(
    client: ServerClient,
    bom: BomWorkspace,
    times: TimesheetWorkspace,
    onClose: () -> Unit,
    onTool: (String) -> Unit,
    kind: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The defaults come from kind: "bom" gives sendBom=true and sendTime=false, "timesheet" gives
    // the reverse, and null turns both on. The checkbox for the other kind is hidden, so its flag
    // stays false.
    var sendBom by remember { mutableStateOf(kind != "timesheet") }
    var sendTime by remember { mutableStateOf(kind != "bom") }
    // While true, this blocks the confirm, close, checkbox and open-document controls and ignores
    // outside dismiss, so only one job runs at a time.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // The Unit key runs this once each time the dialog enters composition, which fills
    // bom.savedDocuments for the list below.
    LaunchedEffect(Unit) { bom.refreshDocuments() }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            Button(
                enabled = !busy && (sendBom || sendTime),
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // The "id" field of the account response becomes the owner of the
                            // synced documents.
                            val userId = withContext(Dispatchers.IO) {
                                client.me().getString("id")
                            }
                            // The callback shows intermediate progress, and the returned text then
                            // replaces it as the final message.
                            message = PersonalDocumentSync.run(
                                context = context,
                                client = client,
                                bom = bom,
                                times = times,
                                owner = userId,
                                sendBom = sendBom,
                                sendTime = sendTime,
                            ) { message = it }
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so that a cancelled scope is not shown as
                            // an error message.
                            throw cancelled
                        } catch (error: Exception) {
                            // An exception without a message leaves an empty string, and the blank
                            // check below then shows nothing.
                            message = error.message.orEmpty()
                        } finally {
                            // This runs on success, failure and cancellation, so the controls
                            // always unlock again.
                            busy = false
                        }
                    }
                },
            ) { Text("Синхронизировать") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onClose) { Text("Закрыть") }
        },
        title = {
            Text(
                when (kind) {
                    "bom" -> "Синхронизация ведомостей"
                    "timesheet" -> "Синхронизация табелей"
                    else -> "Табели и ведомости"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Синхронизация личных документов с тем же аккаунтом в вебе. Общие ведомости компании остаются в рабочей области.",
                )
                if (kind != "bom") {
                    Row {
                        Checkbox(sendTime, { sendTime = it }, enabled = !busy)
                        // The count is read from times.sheets at the moment of composition.
                        Text("Табели · ${times.sheets.size}")
                    }
                }
                if (kind != "timesheet") {
                    Row {
                        Checkbox(sendBom, { sendBom = it }, enabled = !busy)
                        Text("Личные ведомости")
                    }
                }
                Text(
                    "Предыдущие версии сохраняются. При одновременных изменениях создаётся копия. Удаление на телефоне не удаляет копию в аккаунте.",
                )
                // The message area shows both progress updates and errors.
                if (message.isNotBlank()) Text(message)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Opening documents is offered only in the combined mode, and only when the
                // refreshed list has entries.
                if (kind == null && bom.savedDocuments.isNotEmpty()) {
                    Text("Открыть ведомость на телефоне")
                    // Each entry splits into an id, used to open the document, and a name, shown
                    // as the button label.
                    bom.savedDocuments.forEach { (id, name) ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                scope.launch {
                                    try {
                                        // The dialog closes and switches to the BOM tool only if
                                        // opening succeeds. On failure it stays open and shows the
                                        // error.
                                        bom.openDocument(id)
                                        onClose()
                                        onTool("bom")
                                    } catch (error: Exception) {
                                        message = error.message.orEmpty()
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                        ) { Text(name) }
                    }
                }
            }
        },
    )
}
