/*
 * Shows one calculator tool in three tabs: the inputs with a live result, the saved history, and
 * the method with its sources. Input values live in a saveable map keyed by tool id; every change
 * goes through tool.change, and tool.evaluate reruns on each new map, giving either result rows or
 * a CalcError. Saving, sharing and adding to a field card all act on the current result. The
 * history tab loads records from ToolHistory when opened, and a confirmation dialog driven by
 * deleteId removes one record.
 */
package com.renlenia.app.toolkit

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.calc.CalcError
import com.renlenia.app.design.BrandTabBar
import com.renlenia.app.design.Disclosure
import com.renlenia.app.design.Picker
import com.renlenia.app.design.ResultLine
import com.renlenia.app.design.ResultPanel
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.design.numericKeyboard
import com.renlenia.app.field.FieldCalculation
import com.renlenia.app.field.FieldRules
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.geometry.GeometryDiagram
import kotlinx.coroutines.launch

/**
 * Screen of one calculator: tabs calculate / history / formula and sources. With a field workspace
 * the result can be added to the active measurement card, after which onField returns to it.
 */
@Composable
fun ToolScreen(tool: ToolDefinition, field: FieldWorkspace? = null, onField: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Created once per composition of this screen; ToolHistory keeps the application context, not
    // the activity.
    val store = remember { ToolHistory(context) }
    // Not keyed by tool, unlike input and edited.
    val tab = rememberSaveable { mutableStateOf(0) }
    val input = rememberSaveable(tool.id) { mutableStateOf(tool.initial()) }
    // Stays false until the first edit, so a freshly opened tool with empty inputs shows no field
    // errors.
    val edited = rememberSaveable(tool.id) { mutableStateOf(false) }
    // History, flags and busy states use plain remember and are lost on a configuration change;
    // deleteId is saveable, so an open delete dialog survives it.
    val records = remember { mutableStateOf<List<ToolRecord>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val deleteId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Recomputed only when the input map changes; runCatching turns any exception into a failure,
    // and only CalcError failures are shown.
    val calculation = remember(input.value) { runCatching { tool.evaluate(context, input.value) } }
    val result = calculation.getOrNull()
    val error = if (edited.value) calculation.exceptionOrNull() as? CalcError else null
    // Runs each time the tab becomes 1, so every return to history reloads through reloadOnOpen.
    LaunchedEffect(tab.value) { if (tab.value == 1) reloadOnOpen(loading, loadError, store, tool, records) }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally) {
            ToolHeading(stringResource(tool.title), tool.id)
            BrandTabBar(tab.value, listOf(R.string.tk_calculate, R.string.tk_history, R.string.tk_formula), "tool_tab") { tab.value = it }
            val body = Modifier.widthIn(max = 720.dp).fillMaxWidth()
            // Index 0 is calculate, 1 is history and any other index is the formula tab, matching
            // the order of the tab labels.
            when (tab.value) {
                0 -> Column(
                    body.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    tool.introduction?.let { Text(stringResource(it)) }
                    Text(stringResource(tool.explanation), style = MaterialTheme.typography.bodyMedium)
                    val fields = tool.fields(input.value)
                    val sections = tool.optionalSections(input.value)
                    // tool.change builds the next map from the old one; assigning it reruns
                    // evaluate and marks the form as edited.
                    val change = { key: String, value: String -> input.value = tool.change(input.value, key, value); edited.value = true }
                    // Fields named by no optional section render directly; fields listed in a
                    // section render inside its disclosure, once for each section that lists them.
                    fields.filter { f -> sections.none { f.key in it.keys } }.forEach { ToolInput(tool, it, input.value, error, change) }
                    sections.forEach { section ->
                        Disclosure(stringResource(section.title)) {
                            section.hint?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                            fields.filter { it.key in section.keys }.forEach { ToolInput(tool, it, input.value, error, change) }
                        }
                    }
                    // The diagram appears only for the tool with id geometry and draws from the
                    // raw input map.
                    if (tool.id == "geometry") GeometryDiagram(input.value)
                    ResultPanel(Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.tk_result), style = MaterialTheme.typography.titleMedium)
                        // Result rows come first. Otherwise an error is printed here only when its
                        // field is not among the shown fields, because ToolInput already shows
                        // errors under their own field; failing both, the fill prompt appears. For
                        // example, a CalcError whose field names no input lands in this panel.
                        when {
                            result != null -> result.rows.forEach { (label, value) -> ResultLine(label, value) }
                            error != null && fields.none { it.key == error.field } -> Text(stringResource(error.issue.message()))
                            else -> Text(stringResource(R.string.tk_fill))
                        }
                    }
                    Button(
                        {
                            // saving is set before the launch, so the button disables at once and
                            // a second tap cannot start another save. The !! relies on the button
                            // being enabled only with a non-null result.
                            saving.value = true
                            scope.launch { saveToolAndNotify(snackbar, context, store, tool, input.value, result!!, tab, loading, loadError, records, saving) }
                        },
                        Modifier.fillMaxWidth().testTag("tool_save"),
                        enabled = result != null && !saving.value,
                        content = ToolScreenLabels.saveButtonLabelLambda
                    )
                    // Shares the report of the current result; it is enabled only while a result
                    // exists.
                    OutlinedButton(
                        { sendReport(context, scope, snackbar, result!!.report) },
                        Modifier.fillMaxWidth().testTag("tool_share"),
                        enabled = result != null,
                        content = ToolScreenLabels.shareOutlinedLabelLambda
                    )
                    if (field != null) {
                        // The active card id is read once per composition; the click handler uses
                        // this captured value, not a fresh read.
                        val cardId = field.activeId
                        OutlinedButton(
                            {
                                try {
                                    // FieldRules.id() supplies the id of the new entry, which
                                    // copies the tool title, id, version, inputs and report.
                                    val saved = FieldCalculation(FieldRules.id(), context.getString(tool.title), tool.id, tool.version, input.value, result!!.report)
                                    // cardId!! relies on the enabled check, which requires a
                                    // non-null id that canEdit accepts.
                                    field.update(cardId!!) { it.copy(calculations = it.calculations + saved) }
                                    onField()
                                    // Opening the cards section clears the active card, so the card that got the result is opened again.
                                    field.activeId = cardId
                                } catch (e: IllegalArgumentException) {
                                    // Argument and state errors from building or storing the entry
                                    // both show the storage error; onField is skipped when either
                                    // is thrown before it.
                                    scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_storage_error)) }
                                } catch (e: IllegalStateException) {
                                    scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_storage_error)) }
                                }
                            },
                            Modifier.fillMaxWidth().testTag("tool_to_card"),
                            enabled = result != null && cardId != null && field.canEdit(cardId),
                            content = ToolScreenLabels.addToCardLabelLambda
                        )
                    }
                }
                1 -> LazyColumn(body.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when {
                        // Loading hides everything else; after it come a load error with a retry
                        // button, then the empty message, then the records.
                        loading.value -> item(content = ToolScreenLabels.progressIndicatorItemLambda)
                        loadError.value -> item {
                            Text(stringResource(R.string.tk_storage_error))
                            // Retry calls reloadRecords directly, which clears the error and shows
                            // the spinner again.
                            TextButton({ scope.launch { reloadRecords(loading, loadError, store, tool, records) } }, content = ToolScreenLabels.retryButtonLabelLambda)
                        }
                        records.value.isEmpty() -> item(content = ToolScreenLabels.emptyLabelLambda)
                        else -> items(records.value, key = { it.id }) { record ->
                            Card(Modifier.fillMaxWidth()) {
                                /**
                                 * A record can be reopened only when its inputs were parsed and
                                 * the tool accepts its saved version.
                                 */
                                val reopenable = record.inputs != null && tool.canOpen(record.version)
                                /**
                                 * The card content receives the record together with the input,
                                 * edited, tab and deleteId states.
                                 */
                                with(ToolScreenCardContent(record, reopenable, input, tool, edited, tab, context, scope, deleteId, snackbar, deleting)) { Content() }
                            }
                        }
                    }
                }
                else -> Column(
                    body.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(stringResource(tool.method))
                    Text(stringResource(R.string.tk_version) + ": " + tool.version, style = MaterialTheme.typography.bodySmall)
                    // Each source is a button that opens its address with ACTION_VIEW; a missing
                    // handler or a security refusal shows the link error.
                    tool.sources.forEach { (name, url) ->
                        val link = stringResource(url)
                        TextButton({
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            } catch (_: ActivityNotFoundException) {
                                scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_link_error)) }
                            } catch (_: SecurityException) {
                                scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_link_error)) }
                            }
                        }) { Text(stringResource(name)) }
                    }
                    Text(stringResource(tool.sourcesChecked), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // The dialog shows whenever deleteId holds a record id; outside taps and back are ignored
    // while a delete runs.
    deleteId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { if (!deleting.value) deleteId.value = null },
            confirmButton = {
                TextButton(
                    {
                        // deleting is set first, so both the confirm button and dismissal lock;
                        // DeleteRecordTask is built with all shared states and invoked at once.
                        deleting.value = true
                        scope.launch { DeleteRecordTask(snackbar, context, store, tool, id, deleteId, loading, loadError, records, deleting)() }
                    },
                    enabled = !deleting.value,
                    content = ToolScreenLabels.deleteTextButtonLabelLambda
                )
            },
            dismissButton = { TextButton({ deleteId.value = null }, content = ToolScreenLabels.cancelTextButtonLabelLambda) },
            title = ToolScreenLabels.deleteQuestionTextLambda,
            text = ToolScreenLabels.deleteOneTextLambda
        )
    }
}

/** One input by its kind; a CalcError naming this field is shown under it. */
@Composable
private fun ToolInput(tool: ToolDefinition, field: ToolField, values: Map<String, String>, error: CalcError?, change: (String, String) -> Unit) {
    // The label resource is formatted with the field's args. An issue applies only when the error
    // names this field's key, and it takes precedence over the hint.
    val label = stringResource(field.label, *field.args.toTypedArray())
    val value = values[field.key].orEmpty()
    val issue = error?.takeIf { it.field == field.key }?.issue
    val hint = field.hint
    val supporting: (@Composable () -> Unit)? = when {
        issue != null -> { { Text(stringResource(issue.message())) } }
        hint != null -> { { Text(stringResource(hint)) } }
        else -> null
    }
    when (field) {
        is ToolField.Choice -> {
            val options = field.options.map { it.first to stringResource(it.second) }
            // The picker works on display labels. The current key shows as its label, or as the
            // raw value if no option matches, and a chosen label maps back to the first option
            // with that label.
            Picker(label, options.firstOrNull { it.first == value }?.second ?: value, options.map { it.second }) { chosen ->
                options.firstOrNull { it.second == chosen }?.let { change(field.key, it.first) }
            }
        }
        is ToolField.Toggle -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            // Toggles store the strings true and false.
            Switch(value == "true", { change(field.key, it.toString()) }, Modifier.testTag("tool_${field.key}"))
        }
        is ToolField.Text -> OutlinedTextField(
            value, { if (it.length <= field.maxChars) change(field.key, it) },
            Modifier.fillMaxWidth().testTag("tool_${field.key}"),
            label = { Text(label) }, supportingText = supporting, isError = issue != null, singleLine = true
        )
        is ToolField.Number -> {
            // Only the metal tool's density field gets a preset button, which writes 7850.
            if (tool.id == "metal" && field.key == "density") {
                OutlinedButton({ change(field.key, "7850") }, Modifier.fillMaxWidth(), content = ToolScreenLabels.densityButtonLabelLambda)
            }
            OutlinedTextField(
                value, { change(field.key, it.take(64)) },
                Modifier.fillMaxWidth().testTag("tool_${field.key}").numericKeyboard(),
                label = { Text(label) }, supportingText = supporting, isError = issue != null, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                trailingIcon = if (field.signed) {
                    { TextButton({ change(field.key, if (value.startsWith("-")) value.drop(1) else "-$value") }, content = ToolScreenLabels.plusMinusLabelLambda) }
                } else null
            )
        }
    }
}
