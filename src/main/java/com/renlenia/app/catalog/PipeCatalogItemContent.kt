/*
 * Renders one lazy-list row by taking the record at the given index and wrapping its saved-report
 * content in a full-width card. The form, screen, delete-id and snackbar states and the coroutine
 * scope are passed through unchanged.
 */
package com.renlenia.app.catalog

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renlenia.app.toolkit.ToolRecord
import kotlinx.coroutines.CoroutineScope

/** Строка списка: карточка записи [items] с индексом [index]. */
@Composable
fun LazyItemScope.PipeCatalogItemContent(
    index: Int,
    items: List<ToolRecord>,
    formState: MutableState<CatalogForm>,
    screenState: MutableState<String>,
    context: Context,
    coroutineScope: CoroutineScope,
    deleteIdState: MutableState<Long?>,
    snackbarHostState: SnackbarHostState,
) {
    // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
    val record = items[index]
    Card(Modifier.fillMaxWidth()) {
        // The result of savedReportContent is invoked at once with the Card's content scope, so
        // the row is drawn inside the card.
        savedReportContent(
            record = record,
            formState = formState,
            screenState = screenState,
            context = context,
            scope = coroutineScope,
            deleteIdState = deleteIdState,
            snackbarHostState = snackbarHostState,
        )(this)
    }
}
