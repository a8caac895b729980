package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A top-level value, so the same lambda instance is reused on every recomposition.
 */
private val shareAndSaveButton: @Composable RowScope.() -> Unit = {
    Text("Поделиться / сохранить файл")
}
