/*
 * Builds the pipe calculator screen with three tabs: a calculation form, a saved-history list and
 * a sources page. An edited `PipeForm` is recalculated by `PipeCalculator` on each change, and the
 * result or the validation failure is passed down to the form. Saving turns the form and its
 * result into a report text and stores it through `PipeHistoryStore` on the IO dispatcher. It then
 * switches to the history tab and reloads the list. History loading, saving and deleting each have
 * their own busy flag, so buttons and dialogs stay disabled while a store call runs. Store
 * failures are reported as snackbar messages rather than thrown.
 */
package com.renlenia.app.pipe

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.design.BrandTabBar
import com.renlenia.app.design.ResultMetric
import com.renlenia.app.design.ResultPanel
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.design.numericKeyboard
import com.renlenia.app.export.ExportIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Lets `rememberSaveable` keep the whole form across configuration changes and process recreation
 * by turning it into a list through `snapshot()` and rebuilding it with `PipeForm.restore`.
 */
private val PipeFormSaver: Saver<PipeForm, Any> = listSaver(
    save = { it.snapshot() },
    restore = { PipeForm.restore(it) },
)

@Composable
fun PipeApp() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Keyed on the application context, so the store is looked up again only when that context
    // changes, not on every recomposition.
    val store = remember(appContext) { PipeHistoryStore.get(context) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var tab by rememberSaveable { mutableStateOf(0) }
    var form by rememberSaveable(stateSaver = PipeFormSaver) { mutableStateOf(PipeForm()) }
    // Stays false until the user edits a field or opens a saved record, so a fresh, empty form
    // shows the fill-in hint instead of validation errors.
    var errors by rememberSaveable { mutableStateOf(false) }
    // The history list and its flags use plain `remember`, not `rememberSaveable`, so they are
    // lost on recreation and refilled by the tab effect below.
    var history by remember { mutableStateOf<List<SavedPipe>>(emptyList()) }
    var loadingHistory by remember { mutableStateOf(false) }
    var historyFailed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var deleteId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Recomputed only when `form` changes. A `PipeInputException` becomes a failed `Result`, so
    // invalid input never crashes composition; any other exception from the calculator still
    // propagates.
    val calculation = remember(form) {
        try {
            Result.success(PipeCalculator.calculate(form.input()))
        } catch (failure: PipeInputException) {
            Result.failure<PipeResult>(failure)
        }
    }
    val result = calculation.getOrNull()
    // Validation errors are exposed only after the `errors` flag is set, and only when the failure
    // is a `PipeInputException`.
    val error = if (errors) calculation.exceptionOrNull() as? PipeInputException else null
    // Clears the failed flag before each attempt, so a retry hides the old error. Cancellation is
    // rethrown so that leaving composition stops the coroutine. `finally` clears the spinner on
    // success, failure and cancellation alike.
    suspend fun loadHistory() {
        loadingHistory = true
        historyFailed = false
        try {
            // The store is read on the IO dispatcher. The list is replaced only on success, so
            // after a failure the previous records remain in `history`.
            history = withContext(Dispatchers.IO) { store.list() }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            historyFailed = true
        } finally {
            loadingHistory = false
        }
    }
    // Reloads the list each time the history tab becomes selected, including when a save switches
    // to it.
    LaunchedEffect(tab) {
        if (tab == 1) {
            loadHistory()
        }
    }
    // Each message gets its own coroutine because `showSnackbar` suspends until the message is
    // dismissed, and the caller must not wait for that.
    fun notify(message: Int) {
        scope.launch { snackbar.showSnackbar(context.getString(message)) }
    }
    fun share(text: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // The plain report is wrapped by `ExportIdentity.text` before it is sent, so
                // shared text differs from the stored `report`.
                putExtra(Intent.EXTRA_TEXT, ExportIdentity.text(text))
            }
            // A chooser is always shown. If no app can receive the intent, or starting it is
            // refused, a snackbar appears instead of a crash.
            context.startActivity(
                Intent.createChooser(intent, context.getString(R.string.renlenia_pipe_share)),
            )
        } catch (_: ActivityNotFoundException) {
            notify(R.string.renlenia_pipe_share_error)
        } catch (_: SecurityException) {
            notify(R.string.renlenia_pipe_share_error)
        }
    }
    fun openSource(link: String) {
        try {
            // The link is opened with a generic VIEW intent. A missing handler or a refused start
            // only shows the link-error snackbar.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: ActivityNotFoundException) {
            notify(R.string.renlenia_pipe_link_error)
        } catch (_: SecurityException) {
            notify(R.string.renlenia_pipe_link_error)
        }
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tab indices are positional: 0 is the calculator, 1 is history and anything else
            // falls to sources. They must match the label order passed to `BrandTabBar`.
            ToolHeading(stringResource(R.string.tk_pipe), "pipe")
            BrandTabBar(
                selected = tab,
                labels = listOf(
                    R.string.renlenia_pipe_tab_calculate,
                    R.string.renlenia_pipe_tab_history,
                    R.string.renlenia_pipe_tab_sources,
                ),
                tagPrefix = "pipe_tab",
                onSelect = { tab = it },
            )
            when (tab) {
                // Each edit replaces the whole form and turns error display on.
                0 -> PipeCalculatorScreen(
                    form = form,
                    result = result,
                    error = error,
                    saving = saving,
                    onChange = { form = it; errors = true },
                    onSave = {
                        val currentForm = form
                        val currentResult = result ?: return@PipeCalculatorScreen
                        if (!saving) {
                            // The report is built before the coroutine starts, on the main thread,
                            // from the captured values.
                            val text = pipeReport(context, currentForm, currentResult)
                            saving = true
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        store.save(currentForm, text)
                                    }
                                    // Shown on its own, so the history and the Save button don't
                                    // wait for the message to be dismissed.
                                    launch { snackbar.showSnackbar(context.getString(R.string.renlenia_pipe_saved)) }
                                    // Switching tabs happens only after the store call has
                                    // returned, so the reload that follows sees the new record.
                                    tab = 1
                                    loadHistory()
                                } catch (failure: CancellationException) {
                                    throw failure
                                } catch (_: Exception) {
                                    // On failure the user stays on the calculator tab with the
                                    // form unchanged, so saving can be tried again.
                                    snackbar.showSnackbar(context.getString(R.string.renlenia_pipe_storage_error))
                                } finally {
                                    saving = false
                                }
                            }
                        }
                    },
                    onShare = { result?.let { share(pipeReport(context, form, it)) } },
                )
                1 -> PipeHistoryScreen(
                    records = history,
                    loading = loadingHistory,
                    failed = historyFailed,
                    deleting = deleting,
                    onRetry = { scope.launch { loadHistory() } },
                    onOpen = {
                        it.form?.let { opened ->
                            form = opened
                            errors = true
                            tab = 0
                        }
                    },
                    onDelete = { deleteId = it.id },
                    onShare = { share(it.report) },
                )
                else -> PipeSourcesScreen(onOpenSource = ::openSource)
            }
        }
    }
    // The dialog is drawn outside the Scaffold, whenever an id is pending, whichever tab is
    // active.
    if (deleteId != null) {
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteId = null },
            title = PipeAppLabels.deleteTitle,
            text = PipeAppLabels.deleteBody,
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        val id = deleteId ?: return@TextButton
                        deleting = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { store.remove(id) }
                                // The dialog closes only after the store has removed the record.
                                // On failure `deleteId` stays set, so the dialog remains open for
                                // another try.
                                deleteId = null
                                // Launched separately, like the save message, so the reload below
                                // does not wait for the snackbar to be dismissed.
                                launch { snackbar.showSnackbar("Запись удалена") }
                                loadHistory()
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (_: Exception) {
                                snackbar.showSnackbar(context.getString(R.string.renlenia_pipe_storage_error))
                            } finally {
                                deleting = false
                            }
                        }
                    },
                ) { Text(stringResource(R.string.renlenia_pipe_delete)) }
            },
            dismissButton = {
                TextButton(enabled = !deleting, onClick = { deleteId = null }) {
                    Text(stringResource(R.string.renlenia_pipe_cancel))
                }
            },
        )
    }
}

@Composable
private fun PipeCalculatorScreen(
    form: PipeForm,
    result: PipeResult?,
    error: PipeInputException?,
    saving: Boolean,
    onChange: (PipeForm) -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
) {
    // Content is capped at 720 dp wide so fields do not stretch across large screens, and it
    // scrolls vertically because the form is taller than most phones.
    Column(
        Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.renlenia_pipe_mode_label), style = MaterialTheme.typography.titleMedium)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Falls back to one chip per row on narrow layouts (under 340 dp) or when the font
            // scale is above 1.3, where two labels side by side would wrap badly. For example, a
            // 320 dp width gives one column even at normal font size.
            val singleColumn = maxWidth < 340.dp || LocalDensity.current.fontScale > 1.3f
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // `chunked(2)` pairs the modes row by row. With an odd count the last row holds
                // one chip, and its weight of 1 stretches it across the full row.
                PipeMode.entries.chunked(if (singleColumn) 1 else 2).forEach { rowModes ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowModes.forEach { mode ->
                            FilterChip(
                                selected = form.mode == mode,
                                onClick = {
                                    if (mode != form.mode) {
                                        // The quantity's meaning depends on the mode, so it is cleared.
                                        onChange(form.copy(mode = mode, quantity = ""))
                                    }
                                },
                                label = { Text(stringResource(mode.label())) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("pipe_mode_${mode.name}"),
                            )
                        }
                    }
                }
            }
        }
        PipeNumberInput(form.diameter, { onChange(form.copy(diameter = it)) }, R.string.renlenia_pipe_diameter, PipeField.DIAMETER, error, "pipe_diameter")
        PipeNumberInput(form.wall, { onChange(form.copy(wall = it)) }, R.string.renlenia_pipe_wall, PipeField.WALL, error, "pipe_wall")
        // The density field passes an extra help string, shown under the field when it has no
        // error.
        PipeNumberInput(form.density, { onChange(form.copy(density = it)) }, R.string.renlenia_pipe_density, PipeField.DENSITY, error, "pipe_density", R.string.renlenia_pipe_density_help)
        OutlinedTextField(
            value = form.densitySource,
            onValueChange = { onChange(form.copy(densitySource = it.take(240))) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.renlenia_pipe_density_source)) },
            supportingText = { Text(stringResource(R.string.renlenia_pipe_density_source_help)) },
            singleLine = true,
            shape = MaterialTheme.shapes.small,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        )
        // The label follows the current mode, so the same `quantity` text is described differently
        // per mode. That is also why a mode change clears it.
        PipeNumberInput(form.quantity, { onChange(form.copy(quantity = it)) }, form.mode.quantityLabel(), PipeField.QUANTITY, error, "pipe_quantity")
        PipeNumberInput(form.pieceLength, { onChange(form.copy(pieceLength = it)) }, R.string.renlenia_pipe_piece_length, PipeField.PIECE_LENGTH, error, "pipe_piece_length", R.string.renlenia_pipe_piece_help)
        Text(stringResource(R.string.renlenia_pipe_surface_title), style = MaterialTheme.typography.titleMedium)
        SurfaceChoice(form.outer, R.string.renlenia_pipe_outer) { onChange(form.copy(outer = it)) }
        SurfaceChoice(form.inner, R.string.renlenia_pipe_inner) { onChange(form.copy(inner = it)) }
        PipeNumberInput(form.ends, { onChange(form.copy(ends = it)) }, R.string.renlenia_pipe_ends, PipeField.ENDS, error, "pipe_ends", R.string.renlenia_pipe_ends_help)
        // With no result, either a form-wide error (field `RESULT`) is shown in error colour or a
        // neutral fill-in hint appears. Errors tied to a single field are shown on that field
        // instead.
        if (result == null) {
            // `error` is already null until the user has edited something, so a fresh form always
            // shows the hint.
            val resultError = error?.takeIf { it.field == PipeField.RESULT }
            Text(
                text = resultError?.let { stringResource(it.issue.message()) }
                    ?: stringResource(R.string.renlenia_pipe_fill),
                color = if (resultError == null) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        } else {
            ResultPanel(Modifier.fillMaxWidth().testTag("pipe_result")) {
                Text(stringResource(R.string.renlenia_pipe_result), style = MaterialTheme.typography.titleSmall)
                ResultMetric(stringResource(R.string.renlenia_pipe_mass_kg_label), pipeNumber(result.massKg), prominent = true)
                // Tonnes are derived from kilograms here rather than read from the result. For
                // example, 2500 kg shows as 2.5 t.
                ResultLine(R.string.renlenia_pipe_mass_t_label, pipeNumber(result.massKg / 1000.0))
                ResultLine(R.string.renlenia_pipe_length_label, pipeNumber(result.lengthM))
                ResultLine(R.string.renlenia_pipe_per_meter, pipeNumber(result.massPerMeterKg))
                ResultLine(R.string.renlenia_pipe_inner_diameter, pipeNumber(result.innerDiameterMm))
                HorizontalDivider()
                ResultLine(R.string.renlenia_pipe_outer_area, pipeNumber(result.outerAreaM2))
                ResultLine(R.string.renlenia_pipe_inner_area, pipeNumber(result.innerAreaM2))
                ResultLine(R.string.renlenia_pipe_ends_area, pipeNumber(result.endsAreaM2))
                ResultLine(R.string.renlenia_pipe_selected_area, pipeNumber(result.selectedAreaM2))
                HorizontalDivider()
                // Whole-piece and purchase counts are printed as integers with `toString()`. All
                // other values go through `pipeNumber`.
                ResultLine(R.string.renlenia_pipe_whole, result.wholePieces.toString())
                ResultLine(R.string.renlenia_pipe_remainder, pipeNumber(result.remainderLengthM))
                ResultLine(R.string.renlenia_pipe_remainder_mass, pipeNumber(result.remainderMassKg))
                ResultLine(R.string.renlenia_pipe_buy, result.purchasePieces.toString())
                ResultLine(R.string.renlenia_pipe_extra, pipeNumber(result.purchaseExtraLengthM))
            }
        }
        // Save needs a valid result and no save already running. Share needs only a valid result,
        // because it does not touch the store.
        Button(
            onSave,
            Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("pipe_save"),
            enabled = result != null && !saving,
        ) { Text(stringResource(R.string.renlenia_pipe_save)) }
        OutlinedButton(
            onShare,
            Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("pipe_share"),
            enabled = result != null,
        ) { Text(stringResource(R.string.renlenia_pipe_share)) }
        Text(stringResource(R.string.renlenia_pipe_model_notice), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PipeNumberInput(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    field: PipeField,
    error: PipeInputException?,
    tag: String,
    help: Int? = null,
) {
    // Only the field named by the exception is marked, so each input shows at most one issue, and
    // only when it owns the error.
    val issue = if (error?.field == field) error.issue else null
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(64)) },
        modifier = Modifier.fillMaxWidth().testTag(tag).numericKeyboard(),
        label = { Text(stringResource(label)) },
        supportingText = if (issue != null) {
            { Text("${stringResource(label)}: ${stringResource(issue.message())}") }
        } else if (help != null) {
            { Text(stringResource(help)) }
        } else null,
        isError = issue != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        shape = MaterialTheme.shapes.small,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    )
}

@Composable
private fun SurfaceChoice(checked: Boolean, text: Int, onChange: (Boolean) -> Unit) {
    // The 56 dp minimum height gives the row a comfortable touch target. The text takes the
    // remaining width, so the checkbox stays at the start.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Checkbox(checked, onChange)
        Text(stringResource(text), Modifier.weight(1f))
    }
}

@Composable
private fun ResultLine(label: Int, value: String) {
    ResultMetric(stringResource(label), value)
}

@Composable
private fun PipeHistoryScreen(
    records: List<SavedPipe>,
    loading: Boolean,
    failed: Boolean,
    deleting: Boolean,
    onRetry: () -> Unit,
    onOpen: (SavedPipe) -> Unit,
    onDelete: (SavedPipe) -> Unit,
    onShare: (SavedPipe) -> Unit,
) {
    LazyColumn(
        Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Loading and failure are separate items, so a spinner can appear above the previous
        // records while a reload runs.
        if (loading) item { CircularProgressIndicator(Modifier.testTag("pipe_history_loading")) }
        if (failed) item {
            Text(stringResource(R.string.renlenia_pipe_storage_error))
            Button(onRetry) { Text(stringResource(R.string.renlenia_pipe_retry)) }
        }
        // The empty-state item appears only when the list is settled, meaning not loading and not
        // failed, and contains no records.
        if (!loading && !failed && records.isEmpty()) item(content = PipeAppLabels.emptyHistoryItem)
        // Records are hidden after a failed load, leaving only the error text and the Retry
        // button.
        if (!failed) {
            // Items are keyed by record id so rows keep their identity across reloads and deletes.
            // Ids must be unique, because LazyColumn rejects duplicate keys.
            items(records.size, key = { records[it].id }) { index ->
                PipeHistoryItemContent(records, onOpen, onShare, onDelete, deleting).invoke(this, index)
            }
        }
    }
}

@Composable
private fun PipeSourcesScreen(onOpenSource: (String) -> Unit) {
    // The context resolves link strings at click time, because `stringResource` can only be called
    // during composition.
    val context = LocalContext.current
    Column(
        Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.renlenia_pipe_formula_text))
        Text(stringResource(R.string.renlenia_pipe_model_notice))
        Text(stringResource(R.string.renlenia_pipe_source_notice))
        // Both source links are read from string resources and opened through `openSource`, which
        // reports failure with a snackbar instead of throwing.
        TextButton(onClick = { onOpenSource(context.getString(R.string.renlenia_pipe_source_openstax_url)) }) {
            Text(stringResource(R.string.renlenia_pipe_source_openstax))
        }
        TextButton(onClick = { onOpenSource(context.getString(R.string.renlenia_pipe_source_nist_url)) }) {
            Text(stringResource(R.string.renlenia_pipe_source_nist))
        }
        Text(stringResource(R.string.renlenia_pipe_sources_checked), style = MaterialTheme.typography.bodySmall)
        // The version label is fixed in code, not taken from resources, so it changes only when
        // this line is edited.
        Text("${stringResource(R.string.renlenia_pipe_formula_version)}: pipe-1.0")
    }
}
