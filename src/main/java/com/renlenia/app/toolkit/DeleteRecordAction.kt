package com.renlenia.app.toolkit

import androidx.compose.runtime.MutableState

internal class DeleteRecordAction(
    private val r: ToolRecord,
    private val deleteId: MutableState<Long?>,
) : () -> Unit {
    /**
     * Only marks the record as pending deletion; the row is not removed here.
     */
    override fun invoke() { deleteId.value = r.id }
}
