/*
 * Drives the pipe mass calculator through three views chosen by the saved string in screen: a
 * searchable picker of catalogue pipes, the calculator, and a list of saved reports. The
 * calculator works from a CatalogForm held in state, and each new form value reruns
 * CatalogCalculation.calculate. Input errors appear only after the user has edited the form.
 * Saving, sharing, deleting and history loading run as coroutines on the composition scope and
 * report through the snackbar. loadHistory reads records on the IO dispatcher.
 */
package com.renlenia.app.catalog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.Notice
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.design.numericKeyboard
import com.renlenia.app.toolkit.ToolHistory
import com.renlenia.app.toolkit.ToolRecord
import com.renlenia.app.toolkit.sendReport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Labels = PipeCatalogScreenLabels

@Composable
fun PipeCatalogScreen(onManual: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the application context, so a new ToolHistory is built only when that context
    // changes rather than on every recomposition.
    val store = remember(context.applicationContext) { ToolHistory(context) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Saved string that selects the view: "picker", "history", or any other value for the
    // calculator. The picker is shown first.
    val screen = rememberSaveable { mutableStateOf("picker") }
    // Kept as a state object, not only as a delegate, so it can be handed to the history rows that
    // load a saved form back into the calculator.
    val formState = remember { mutableStateOf(CatalogForm()) }
    var form by formState
    // Stays false until the first onChange, so a fresh form or a freshly picked pipe shows no
    // field errors.
    var edited by remember { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Recently picked pipes, newest first, at most five; not saved across configuration changes.
    var recent by remember { mutableStateOf<List<CatalogPipe>>(emptyList()) }
    val records = remember { mutableStateOf<List<ToolRecord>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Id of the record awaiting delete confirmation; a non-null value opens the dialog at the end
    // of the screen.
    val deleteId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Keyed on form, so it reruns whenever the form value changes. Only CatalogInputException is
    // turned into a failure; any other exception propagates out of composition.
    val calculation = remember(form) {
        try {
            Result.success(CatalogCalculation.calculate(form))
        } catch (failure: CatalogInputException) {
            Result.failure<CatalogResult>(failure)
        }
    }
    val result = calculation.getOrNull()
    // Before the first edit, error stays null even for an invalid form, but result is also null,
    // so Save and Share remain disabled.
    val error = if (edited) calculation.exceptionOrNull() as? CatalogInputException else null
    // Reruns whenever screen changes, and only the history view starts PipeCatalogLoadTask, so
    // each entry into history starts it again. A key change cancels the previous effect's
    // coroutine.
    LaunchedEffect(screen.value) {
        if (screen.value == "history") PipeCatalogLoadTask(loading, loadFailed, store, records)()
    }
    // Stores the pipe id, puts the pipe at the front of recent, drops later equal copies and keeps
    // five, then opens the calculator. For example, recent [B, A] and a pick of A gives [A, B, A],
    // which becomes [A, B] after distinct.
    val select: (CatalogPipe) -> Unit = { pipe ->
        form = form.copy(pipeId = pipe.id)
        recent = (listOf(pipe) + recent).distinct().take(5)
        screen.value = "calculate"
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            ToolHeading("Труба по ГОСТ", "pipe")
            when (screen.value) {
                "picker" -> Column(Modifier.padding(horizontal = 16.dp)) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it.take(64) },
                        modifier = Modifier.fillMaxWidth().testTag("catalog_search"),
                        label = Labels.searchHintText,
                        singleLine = true,
                    )
                    // The way back to the calculator is offered only once a pipe has been chosen.
                    if (form.pipeId.isNotEmpty()) {
                        TextButton(onClick = { screen.value = "calculate" }, content = Labels.closeText)
                    }
                    // Searched on every recomposition of the picker; the result is not remembered.
                    val found = PipeCatalog.search(query)
                    LazyColumn(Modifier.weight(1f)) {
                        // Recent picks show only while the query is blank. Their keys carry a
                        // prefix so they cannot clash with the same pipe's key in the full list
                        // below, because LazyColumn keys must be unique.
                        if (query.isBlank() && recent.isNotEmpty()) {
                            item(content = Labels.recentTitle)
                            items(recent.size, key = { "recent-${recent[it].id}" }) {
                                CatalogPickerRecentItem(recent, select)(this, it)
                            }
                        }
                        item(content = Labels.allSizesTitle)
                        items(found.size, key = { found[it].id }) { CatalogPickerItem(found, select)(this, it) }
                        // When the search finds nothing, manual entry is offered in place of
                        // results.
                        if (found.isEmpty()) {
                            item(content = Labels.noMatchText)
                            item { TextButton(onClick = onManual, content = Labels.manualEntryText) }
                        }
                    }
                }
                "history" -> Column(Modifier.padding(horizontal = 16.dp)) {
                    TextButton(onClick = { screen.value = "calculate" }, content = Labels.backToCalculationText)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (loading.value) item(content = Labels.loadingText)
                        // Retry calls loadHistory in the screen's coroutine scope rather than
                        // through the LaunchedEffect, so a later view change does not cancel it.
                        if (loadFailed.value) item {
                            Notice("Не удалось загрузить историю", error = true)
                            Button(
                                onClick = { scope.launch { loadHistory(loading, loadFailed, store, records) } },
                                content = Labels.retryLoadText,
                            )
                        }
                        // The empty message waits until loading has ended without failure, so it
                        // does not show during a load.
                        if (!loading.value && !loadFailed.value && records.value.isEmpty()) {
                            item(content = Labels.noSavedText)
                        }
                        // Rows are keyed by record id so they keep their identity when a record is
                        // removed and the list reloads.
                        items(records.value.size, key = { records.value[it].id }) {
                            PipeCatalogItemContent(
                                it, records.value, formState, screen, context, scope, deleteId, snackbar,
                            )
                        }
                    }
                }
                else -> CatalogCalculator(
                    form = form,
                    result = result,
                    error = error,
                    saving = saving.value,
                    onChange = { form = it; edited = true },
                    onPick = { screen.value = "picker" },
                    onManual = onManual,
                    onSave = {
                        val done = result ?: return@CatalogCalculator
                        saving.value = true
                        val report = CatalogCalculation.report(form, done)
                        scope.launch { SaveCatalogReportAction(snackbar, store, form, report, saving)() }
                    },
                    onShare = { result?.let { sendReport(context, scope, snackbar, CatalogCalculation.report(form, it)) } },
                    onSource = { url ->
                        try {
                            // Opens the pipe's source URL with ACTION_VIEW. If no app can handle
                            // it, or the start is refused, only a snackbar is shown.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: ActivityNotFoundException) {
                            scope.launch { snackbar.showSnackbar("Не удалось открыть ссылку") }
                        } catch (_: SecurityException) {
                            scope.launch { snackbar.showSnackbar("Не удалось открыть ссылку") }
                        }
                    },
                    onHistory = { screen.value = "history" },
                )
            }
        }
    }
    // While deleting is true, the dialog cannot be dismissed and both buttons are disabled.
    if (deleteId.value != null) {
        AlertDialog(
            onDismissRequest = { if (!deleting.value) deleteId.value = null },
            title = Labels.deleteTitleText,
            text = Labels.deleteNoteText,
            confirmButton = {
                TextButton(
                    enabled = !deleting.value,
                    onClick = {
                        deleting.value = true
                        scope.launch {
                            // deleting is already true at this point, so the confirm button stays
                            // disabled for the whole call and a second tap cannot start another
                            // delete.
                            deleteRecordAndReload(
                                snackbar, store, deleteId.value, deleteId, loading, loadFailed, records, deleting,
                            )
                        }
                    },
                    content = Labels.confirmDeleteText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteId.value = null },
                    enabled = !deleting.value,
                    content = Labels.cancelText,
                )
            },
        )
    }
}

/**
 * Stateless calculator view. It shows the chosen pipe, unit chips, quantity inputs, mass
 * adjustment choices and results, and reports every change as a new CatalogForm through onChange.
 */
@Composable
private fun CatalogCalculator(
    form: CatalogForm,
    result: CatalogResult?,
    error: CatalogInputException?,
    saving: Boolean,
    onChange: (CatalogForm) -> Unit,
    onPick: () -> Unit,
    onManual: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onSource: (String) -> Unit,
    onHistory: () -> Unit,
) {
    // Null when no pipe is chosen or the id is not in the catalogue; the pipe row and the source
    // link are then hidden.
    val pipe = PipeCatalog.find(form.pipeId)
    Column(
        Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tapping the chosen pipe returns to the picker.
        if (pipe != null) CatalogRow(pipe, "selected", { onPick() })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CatalogUnit.entries.forEach { unit ->
                FilterChip(
                    selected = form.unit == unit,
                    onClick = { onChange(form.copy(unit = unit)) },
                    label = { Text(unit.label) },
                    modifier = Modifier.testTag("catalog_unit_${unit.name}"),
                )
            }
        }
        CatalogNumberInput(form.quantity, { onChange(form.copy(quantity = it)) }, form.unit.fieldLabel, "quantity", error)
        // The piece length field appears only when the unit is PIECES.
        if (form.unit == CatalogUnit.PIECES) {
            CatalogNumberInput(form.pieceLength, { onChange(form.copy(pieceLength = it)) }, "Длина одной трубы, м", "pieceLength", error)
        }
        // The whole row is clickable, not only the radio button, and both set the same adjustment.
        MassAdjustment.entries.forEach { adjustment ->
            Row(Modifier.fillMaxWidth().clickable { onChange(form.copy(adjustment = adjustment)) }) {
                RadioButton(form.adjustment == adjustment, { onChange(form.copy(adjustment = adjustment)) })
                Text(adjustment.label, Modifier.weight(1f).padding(top = 12.dp))
            }
        }
        // Errors for fields without an input of their own (pipe, adjustment, result) appear here.
        // Quantity and pieceLength errors appear under their own fields.
        if (error != null && error.field in listOf("pipe", "adjustment", "result")) Notice(error.message, error = true)
        if (result != null) {
            ResultPanel(Modifier.fillMaxWidth().testTag("catalog_result")) {
                ResultMetric("Масса, кг", catalogNumber(result.massKg), prominent = true)
                // Kilograms divided by 1000 give tonnes, for example 462 kg becomes 0.462 t before
                // formatting.
                ResultMetric("Масса, т", catalogNumber(result.massKg / 1_000.0))
                ResultMetric("Длина, м", catalogNumber(result.lengthM))
                ResultMetric("Масса метра, кг/м", catalogNumber(result.kgPerM))
                ResultMetric("Наружная поверхность, м²", catalogNumber(result.outerAreaM2))
                ResultMetric("Внутренняя поверхность, м²", catalogNumber(result.innerAreaM2))
            }
        }
        // Save is disabled without a result and while a save is running.
        Button(
            onSave,
            Modifier.fillMaxWidth().testTag("catalog_save"),
            enabled = result != null && !saving,
            content = Labels.saveText,
        )
        OutlinedButton(onShare, Modifier.fillMaxWidth(), enabled = result != null, content = Labels.shareText)
        if (pipe != null) TextButton(onClick = { onSource(pipe.sourceUrl) }, content = Labels.openSourceText)
        TextButton(onClick = onHistory, modifier = Modifier.testTag("catalog_history"), content = Labels.historyText)
        TextButton(onClick = onManual, content = Labels.manualModeText)
    }
}

@Composable
private fun CatalogNumberInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    field: String,
    error: CatalogInputException?,
) {
    // Shows only an error whose field matches this input, so each input highlights just its own
    // problem.
    val message = error?.takeIf { it.field == field }?.message
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(64)) },
        modifier = Modifier.fillMaxWidth().testTag("catalog_$field").numericKeyboard(),
        label = { Text(label) },
        supportingText = message?.let { { Text(it) } },
        isError = message != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/**
 * key only changes the test tag, for example catalog_row_selected for the chosen pipe.
 */
@Composable
fun CatalogRow(pipe: CatalogPipe, key: String, onSelect: (CatalogPipe) -> Unit) {
    ListItem(
        headlineContent = { Text(pipe.title) },
        supportingContent = {
            Text("${pipe.subtype} · ${pipe.standard} · ${catalogNumber(pipe.kgPerM)} кг/м")
        },
        modifier = Modifier.clickable { onSelect(pipe) }.testTag("catalog_row_$key"),
    )
}

/**
 * Sets loading and clears the failure flag before reading, so a retry first hides the old error.
 * Records are read on the IO dispatcher under pipe_catalog. Cancellation is rethrown so a
 * cancelled load is not marked as failed. Loading is cleared in finally in every case.
 */
internal suspend fun loadHistory(
    loadingState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
    store: ToolHistory,
    records: MutableState<List<ToolRecord>>,
) {
    loadingState.value = true
    failedState.value = false
    try {
        // The list is replaced only on success; after a failure the previous records stay.
        records.value = withContext(Dispatchers.IO) { store.list("pipe_catalog") }
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        failedState.value = true
    } finally {
        loadingState.value = false
    }
}

internal suspend fun deleteFromHistory(store: ToolHistory, id: Long?) = RemoveCatalogReport(store, id)()

/**
 * Each of these setters writes the given value into the MutableState passed in.
 */
internal fun setDeleteId(state: MutableState<Long?>, value: Long) { state.value = value }

internal fun setCatalogForm(state: MutableState<CatalogForm>, value: CatalogForm) { state.value = value }

internal fun setScreen(state: MutableState<String>, value: String) { state.value = value }
