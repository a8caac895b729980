package com.renlenia.app.toolkit

import androidx.compose.runtime.MutableState

/**
 * Restores the record's inputs into the form, marks the form as edited and returns to tab 0.
 * Does nothing when the record has no inputs.
 */
internal class RestoreRecordInputs(
    private val record: ToolRecord,
    private val tool: ToolDefinition,
    private val input: MutableState<Map<String, String>>,
    private val edited: MutableState<Boolean>,
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        record.inputs?.let {
            // Inputs are passed with the record's version so the tool can map values saved under
            // an older version.
            input.value = tool.restoreInputs(record.version, it)
            edited.value = true; tab.value = 0
        }
    }
}
