/*
 * Shows a dialog where the signed-in user picks which field documents to sync with their personal
 * server account, then runs that sync in the background. On first composition it fetches the
 * account id off the main thread, builds a MeasurementLedger for it and preselects documents whose
 * recorded origin is null or that id. Four remembered states (userId, selected, busy and message)
 * are shared between the composable and the private sync function. Sync holds busy on for the
 * whole run and streams progress text into message.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PersonalMeasurementsDialog(
    client: ServerClient,
    field: FieldWorkspace,
    bom: BomWorkspace,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userId = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("Проверяем аккаунт…") }

    LaunchedEffect(Unit) {
        try {
            // If client.me() throws, userId stays empty, so the confirm button stays disabled and
            // only the error message is shown.
            userId.value = withContext(Dispatchers.IO) { client.me().getString("id") }
            val ledger = MeasurementLedger(context, userId.value)
            // Preselect documents that are local or already belong to this account.
            selected.value = field.documents
                .filter { ledger.origin(it.id) in setOf(null, userId.value) }
                .map { it.id }.toSet()
            message.value = ""
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the effect instead of
            // reporting it as an account error.
            throw error
        } catch (error: Exception) {
            message.value = error.message ?: "Войдите в аккаунт"
        }
    }

    // Outside taps are ignored while busy, and the Later button is disabled by the same flag, so
    // the dialog cannot be closed mid-sync.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        confirmButton = {
            TextButton(
                onClick = { sync(scope, busy, context, client, field, bom, userId, selected, message) },
                enabled = !busy.value && userId.value.isNotEmpty() && field.ready && bom.ready,
            ) { Text("Синхронизировать") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy.value) { Text("Позже") } },
        title = { Text("Личные замеры") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Выбранные замеры отправляются в ваш личный аккаунт. Новые и изменённые замеры из веба загружаются на телефон. Компания их не получает.")
                Text(
                    "При одновременном изменении сохраняются обе версии. Удаление на устройстве не удаляет копию в аккаунте.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The ledger is rebuilt on each recomposition and is null until the id is known.
                // Until then, alreadyPersonal is false for every document, so all checkboxes are
                // disabled and show the other-account hint.
                val ledger = if (userId.value.isNotEmpty()) MeasurementLedger(context, userId.value) else null
                field.documents.forEach { document ->
                    val alreadyPersonal = ledger != null && ledger.origin(document.id) in setOf(null, userId.value)
                    Row(Modifier.fillMaxWidth()) {
                        Checkbox(
                            checked = document.id in selected.value,
                            onCheckedChange = { checked ->
                                if (!busy.value) {
                                    // Because selected is a Set, re-adding an id already present
                                    // or removing an absent one changes nothing.
                                    selected.value = if (checked) selected.value + document.id else selected.value - document.id
                                }
                            },
                            // Documents from another account stay disabled until copied.
                            enabled = !busy.value && alreadyPersonal,
                        )
                        Column(Modifier.weight(1f).padding(top = 10.dp)) {
                            Text(document.title)
                            Text(
                                if (alreadyPersonal) {
                                    "${document.assets.size} вложений · ${document.marks.size} отметок"
                                } else {
                                    "Из другого аккаунта · сначала создайте копию"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // This text sits below the list and appears only when the phone holds no
                // documents.
                if (field.documents.isEmpty()) Text("Замеры из аккаунта можно загрузить и на пустой телефон.")
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (message.value.isNotBlank()) Text(message.value)
            }
        },
    )
}

/**
 * Sets busy before launching, so the next recomposition disables both buttons and the checkboxes.
 * userId and selected are read when the coroutine calls PersonalMeasurementSync.run. Its progress
 * callback overwrites message as it goes, and its return value becomes the final message.
 */
private fun sync(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    client: ServerClient,
    field: FieldWorkspace,
    bom: BomWorkspace,
    userId: MutableState<String>,
    selected: MutableState<Set<String>>,
    message: MutableState<String>,
) {
    busy.value = true
    scope.launch {
        try {
            message.value = PersonalMeasurementSync.run(
                context,
                client,
                field,
                bom,
                userId.value,
                selected.value,
            ) { message.value = it }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The exception text, or a generic fallback when it has none, is put in front of a
            // hint that retrying is possible.
            message.value = "${error.message ?: "Ошибка синхронизации"}. Уже сохранённые замеры остались. Можно повторить."
        } finally {
            // Runs on success, failure and cancellation alike, so the dialog always becomes usable
            // again.
            busy.value = false
        }
    }
}
