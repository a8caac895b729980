/*
 * Stored composable lambdas that give a measurement-sync dialog its title and two button labels.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lacks the labels' RowScope receiver, so it suits a plain title slot.
 */
internal val personalMeasurementsSyncTitle: @Composable (() -> Unit) = {
    Text("Синхронизация замеров")
}

internal val personalMeasurementsSyncLabel: @Composable (RowScope.() -> Unit) = {
    Text("Синхронизировать")
}

internal val personalMeasurementsCloseLabel: @Composable (RowScope.() -> Unit) = {
    Text("Закрыть")
}
