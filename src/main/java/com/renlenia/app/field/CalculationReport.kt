/*
 * Shows a calculation's report string as plain body text inside the caller's column, with no
 * formatting.
 */
package com.renlenia.app.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.CalculationReport(calculation: FieldCalculation) {
    Text(calculation.report, style = MaterialTheme.typography.bodyMedium)
}
