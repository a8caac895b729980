/*
 * Composable label showing a check prompt followed by the suggested material's title.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SuggestionCheckLabel(suggestion: MaterialItem) {
    Text("Проверить: ${suggestion.title}")
}
