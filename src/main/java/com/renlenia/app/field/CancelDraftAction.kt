/*
 * Wraps cancelDraft in a no-argument callback that captures the workspace, card, asset and UI
 * state.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState

fun cancelDraftAction(
    field: FieldWorkspace,
    cardId: String,
    assetId: String,
    mode: MutableState<String>,
    message: MutableState<String>,
): () -> Unit = { cancelDraft(field, cardId, assetId, mode, message) }
