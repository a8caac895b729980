/*
 * Draws one lazy-list row: the entry at index i is shown in a full-width Card, with
 * PipeHistoryCardContent drawing its body from the shared open, share and delete callbacks and
 * deleting flag.
 */
package com.renlenia.app.pipe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class PipeHistoryItemContent(
    private val items: List<Any?>,
    private val onOpen: (SavedPipe) -> Unit,
    private val onShare: (SavedPipe) -> Unit,
    private val onDelete: (SavedPipe) -> Unit,
    private val deleting: Boolean,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    // Any entry that is not a SavedPipe throws ClassCastException here.
    val saved = items[i] as SavedPipe
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        with(
            PipeHistoryCardContent(
                saved = saved,
                onOpen = onOpen,
                onShare = onShare,
                onDelete = onDelete,
                deleting = deleting,
            ),
        ) { Content() }
    }
  }
}
