/*
 * Shows a dialog that uploads one on-phone measurement card to a server project. On first
 * composition it fetches every workspace and its projects, and keeps the projects that allow
 * measurement editing (only the given one if `projectId` is set). The user picks a project and a
 * document, unless the parameters fix them. `attach` checks that the document is saved and has no
 * drafts. It then exports a PDF and a ZIP off the main thread and sends both through
 * `ServerClient.attachMeasurement`. All failures end up as red text in the dialog.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.design.Picker
import com.renlenia.app.field.FieldDocument
import com.renlenia.app.field.FieldExport
import com.renlenia.app.field.FieldWorkspace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ProjectMeasurementDialog(
    field: FieldWorkspace,
    bom: BomWorkspace,
    projectId: String? = null,
    documentId: String? = null,
    onClose: () -> Unit,
    onDone: () -> Unit = {},
) {
    val context = LocalContext.current
    val client = remember { ServerClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var targets by remember { mutableStateOf<List<MeasurementTarget>>(emptyList()) }
    // Starts as the preset project and is cleared after loading if that project is not among the
    // editable targets.
    var targetId by remember { mutableStateOf(projectId) }
    var docId by remember { mutableStateOf(documentId) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // The `Unit` key makes this load run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // This resolves to the standard `error()` function, which throws
            // `IllegalStateException`; the catch below copies its message into the `error` state.
            if (client.sessionCookie() == null) error("Сначала войдите в аккаунт в разделе «Аккаунт и обновления».")
            // Collect, across all workspaces, the projects where measurements may be edited
            targets = withContext(Dispatchers.IO) {
                val result = mutableListOf<MeasurementTarget>()
                // The requests run one after another: one for the workspace list plus one per
                // workspace, so three workspaces make four GETs.
                val workspaces = JSONObject(client.get("/api/v1/workspaces/").toString(Charsets.UTF_8)).getJSONArray("items")
                for (index in 0 until workspaces.length()) {
                    val workspace = workspaces.getJSONObject(index)
                    val projects = JSONObject(client.get("/api/v1/workspaces/${workspace.getString("id")}/projects/").toString(Charsets.UTF_8)).getJSONArray("items")
                    for (projectIndex in 0 until projects.length()) {
                        val project = projects.getJSONObject(projectIndex)
                        // A project the user cannot edit is skipped even when its id equals
                        // `projectId`, which leaves `targets` empty.
                        if (project.optBoolean("canEditMeasurements") && (projectId == null || project.getString("id") == projectId)) result.add(
                            MeasurementTarget(project.getString("id"), "${project.getString("name")} · ${workspace.getString("name")}")
                        )
                    }
                }
                result
            }
            // An empty result is not thrown, so loading still finishes normally and the message
            // only informs the user.
            if (targets.isEmpty()) error = "Нет объектов, в которые вы можете прикрепить замер. Создайте объект или попросите доступ."
            // Clearing a stale selection keeps the confirm button disabled until a listed project
            // is chosen.
            if (targets.none { it.id == targetId }) targetId = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the dialog ends the coroutine instead of
            // showing it as an error.
            throw e
        } catch (e: Exception) { error = e.message ?: "Не удалось открыть объекты" }
        finally { loading = false }
    }

    // This is recomputed on every recomposition, so it follows `docId` and whatever `field`
    // currently holds.
    val document = docId?.let { field.document(it) }

    // It returns without feedback if no document or project is selected. `busy` is set before
    // launching so both buttons disable immediately.
    fun attach() {
        val selectedDocument = document ?: return
        val target = targetId ?: return
        busy = true
        error = ""
        scope.launch {
            try {
                // Each `error()` here throws, and its message reaches the dialog through the catch
                // below.
                if (!field.saved(selectedDocument.id) || field.saving(selectedDocument.id)) error("Дождитесь сохранения замера на телефоне.")
                if (selectedDocument.drafts.isNotEmpty()) error("Завершите или отмените черновую разметку перед отправкой.")
                withContext(Dispatchers.IO) {
                    val pdf = FieldExport.pdf(context, field.store, selectedDocument, bom.catalog)
                    // The exported PDF and ZIP are deleted whether or not the ZIP export and the
                    // upload succeed.
                    try {
                        val zip = FieldExport.zip(context, field.store, selectedDocument)
                        try { client.attachMeasurement(target, selectedDocument.title, pdf, zip) } finally { zip.delete() }
                    } finally { pdf.delete() }
                }
                // These callbacks are reached only after the upload returns normally; any
                // exception skips them and keeps the dialog open.
                onDone()
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { error = e.message ?: "Не удалось прикрепить замер" }
            finally { busy = false }
        }
    }

    // Dismissal is ignored while an upload is running, so the coroutine is not cut off by leaving
    // composition.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = { TextButton(enabled = !loading && !busy && targetId != null && document != null && bom.ready, onClick = { attach() }, content = projectMeasurementAttachLabel) },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose, content = projectMeasurementCancelLabel) },
        title = projectMeasurementAttachTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            if (loading || busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The pickers stay hidden until loading ends, so they never show a partial project
            // list.
            if (!loading) {
                // Picker entries carry a short id suffix so equal names stay distinguishable
                if (projectId == null) Picker(
                    "Объект",
                    targets.firstOrNull { it.id == targetId }?.label ?: "Выберите объект",
                    targets.map { "${it.label} · ${it.id.take(6)}" },
                ) { value ->
                    if (!busy) targetId = targets.firstOrNull { "${it.label} · ${it.id.take(6)}" == value }?.id
                } else targets.firstOrNull()?.let { Text(it.label) }
                // Entries are matched back by rebuilding the same "title · first six id
                // characters" string. For example, id `a1b2c3d4` titled Kitchen becomes "Kitchen ·
                // a1b2c3". If two entries produce equal strings, `firstOrNull` picks the earlier
                // one.
                if (documentId == null) Picker(
                    "Замер",
                    document?.title ?: "Выберите замер",
                    field.documents.map { "${it.title} · ${it.id.take(6)}" },
                ) { value ->
                    if (!busy) docId = field.documents.firstOrNull { "${it.title} · ${it.id.take(6)}" == value }?.id
                } else Text(document?.title.orEmpty())
            }
            // The text changes with `busy`, so the user sees that the export and upload are in
            // progress.
            Text(if (busy) "Готовим PDF с размерами и отправляем исходную карточку…" else "На объект загрузятся PDF с размерами и архив карточки с исходными фото и чертежами. Замер на телефоне сохранится.")
            // This appears only after `field` reports ready, so an empty list that is still
            // loading does not trigger the hint.
            if (field.ready && field.documents.isEmpty()) Text("Сначала создайте карточку в разделе «Замеры».")
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
