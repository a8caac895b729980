/*
 * Builds a no-argument callback for sharePicture. Draft, doc, asset and context are fixed when it
 * is built, while the MutableState holders give it the current page, mode and scale confirmation.
 */
package com.renlenia.app.field

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renlenia.app.design.InputValidation

fun sharePictureAction(
    draft: FieldDraft,
    field: FieldWorkspace,
    cardId: String,
    mode: MutableState<String>,
    asset: FieldAsset,
    assetId: String,
    doc: FieldDocument?,
    page: MutableState<Int>,
    scaleConfirm: MutableState<FieldScale?>,
    message: MutableState<String>,
    validation: InputValidation,
    context: Context,
): () -> Unit = { sharePicture(draft, field, cardId, mode, asset, assetId, doc, page, scaleConfirm, message, validation, context) }
