/*
 * Text for a dialog that attaches a measurement to a project; each top-level val keeps one lambda
 * instance for every caller.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val projectMeasurementAttachTitle: @Composable (() -> Unit) = {
    Text("Прикрепить замер к объекту")
}

internal val projectMeasurementAttachLabel: @Composable (RowScope.() -> Unit) = {
    Text("Прикрепить")
}

internal val projectMeasurementCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Отмена")
}
