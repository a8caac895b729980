/*
 * Builds a no-argument callback that calls saveAndClose. Plain values such as draft and doc are
 * fixed when it is built, while the MutableState holders give it the current page, mode and
 * messages.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState
import com.renlenia.app.design.InputValidation

fun saveAndCloseAction(
    draft: FieldDraft,
    mode: MutableState<String>,
    field: FieldWorkspace,
    cardId: String,
    asset: FieldAsset,
    assetId: String,
    doc: FieldDocument?,
    page: MutableState<Int>,
    scaleConfirm: MutableState<FieldScale?>,
    message: MutableState<String>,
    validation: InputValidation,
    finishRequested: MutableState<Boolean>,
): () -> Unit = { saveAndClose(draft, mode, field, cardId, asset, assetId, doc, page, scaleConfirm, message, validation, finishRequested) }
