/*
 * Shows a dialog that exports the bill-of-materials report as PDF or Excel, either handing it to
 * the share flow or saving it to a document the user picks. The report is built once per set of
 * inputs. prepare writes the export file on the IO dispatcher and records its path. It then either
 * shares the file and closes, or opens a create-document picker whose result reaches saveTo, which
 * copies the file into the chosen URI. While work runs, busy disables every control and blocks
 * dismissal, and any failure message is shown in the dialog.
 */
package com.renlenia.app.bom

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BomShareDialog(
    rows: List<BomRow>,
    catalog: List<MaterialItem>,
    packages: List<CargoPackage>,
    onClose: () -> Unit,
    title: String = "Ведомость материалов",
    singlePosition: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A report that cannot be built (0 or more than 1000 rows) fails on Send or Save with its message.
    val report = remember(rows, catalog, packages, title) {
        runCatching { BomReport.create(title, rows, catalog, packages) }
    }
    // format and error are saveable, while busy uses plain remember, so busy returns to false if
    // the activity is recreated.
    var format by rememberSaveable { mutableStateOf(BomExportFormat.PDF) }
    var busy by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf("") }
    // Holds the absolute path of the last prepared file. It is saveable because saveTo reads it
    // after the picker returns, which may happen after the activity has been recreated.
    var pendingPath by rememberSaveable { mutableStateOf("") }

    // A null URI means the picker was cancelled, so the only work left is to clear busy. Otherwise
    // the file is copied on IO, and mode "wt" truncates any existing content at the target.
    fun saveTo(uri: Uri?) {
        if (uri == null) {
            busy = false
            return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val file = File(pendingPath)
                    // A missing file throws here, and the catch below turns its message into the
                    // error text.
                    require(file.isFile) { "Файл отчёта недоступен. Создайте его ещё раз." }
                    val out = requireNotNull(context.contentResolver.openOutputStream(uri, "wt")) {
                        "Не удалось открыть файл для записи"
                    }
                    out.use { stream ->
                        file.inputStream().use { it.copyTo(stream) }
                    }
                }
                busy = false
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                busy = false; error = e.message.orEmpty()
            }
        }
    }
    // CreateDocument fixes its MIME type when it is constructed, so each format needs its own
    // launcher. Both launchers route their result to saveTo.
    val savePdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(BomExportFormat.PDF.mime),
    ) { saveTo(it) }
    val saveExcel = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(BomExportFormat.XLSX.mime),
    ) { saveTo(it) }

    fun prepare(saveToDevice: Boolean) {
        busy = true; error = ""
        // Snapshot of the format, so the export and the launcher choice use the same value even if
        // state changes during the coroutine.
        val selected = format
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // getOrThrow rethrows any failure from building the report, for example an
                    // empty row list, and the catch below shows it. The last argument depends on
                    // singlePosition.
                    BomExport.create(context, report.getOrThrow(), selected,
                        if (singlePosition) "Расчёт" else "Ведомость")
                }
                pendingPath = file.absolutePath
                if (saveToDevice) {
                    // busy stays set until the document picker result reaches saveTo
                    (if (selected == BomExportFormat.PDF) savePdf else saveExcel)
                        .launch(file.name)
                } else {
                    BomExport.share(context, report.getOrThrow(), file, selected)
                    busy = false
                    onClose()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                busy = false; error = e.message.orEmpty()
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = {
            Text(if (singlePosition) "Поделиться позицией"
                else "Поделиться ведомостью")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Позиций: ${rows.size}. Материалы, расчёты, итоги и источники.")
                // There is one full-width button per format entry, and its test tag uses the
                // format's extension.
                BomExportFormat.entries.forEach { option ->
                    OutlinedButton(
                        onClick = { format = option },
                        enabled = !busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("bom_format_${option.extension}"),
                    ) {
                        // onClick is null, so a tap on the radio falls through to the enclosing
                        // button, which sets the format.
                        RadioButton(
                            selected = format == option,
                            onClick = null,
                            enabled = !busy,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (option == BomExportFormat.PDF)
                                "PDF · просмотр и печать"
                            else "Excel (.xlsx) · работа с таблицей",
                        )
                    }
                }
                Text(
                    "Файл создаётся на телефоне без интернета.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Blank messages are hidden, so an exception with a null message shows no text.
                if (error.isNotBlank()) Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { prepare(false) },
                enabled = !busy,
                modifier = Modifier.testTag("bom_send"),
            ) { Text("Отправить") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(
                    onClick = { prepare(true) },
                    enabled = !busy,
                    modifier = Modifier.testTag("bom_save_file"),
                ) { Text("Сохранить файл") }
                TextButton(onClick = onClose, enabled = !busy) { Text("Закрыть") }
            }
        },
    )
}
