/*
 * Fixed Russian sync and close labels as RowScope composable lambdas, the shape Material3 button
 * content slots accept.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val personalDocumentsSyncLabel: @Composable (RowScope.() -> Unit) = {
    Text("Синхронизировать")
}

internal val personalDocumentsCloseLabel: @Composable (RowScope.() -> Unit) = {
    Text("Закрыть")
}
