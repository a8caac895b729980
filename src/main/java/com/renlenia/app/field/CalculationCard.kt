/*
 * Fills one calculation card with the title, a collapsible section holding the report and a delete
 * button. The button deletes nothing here; it hands the calculation id to setDeleteCalc with the
 * shared deleteCalc state.
 */
package com.renlenia.app.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renlenia.app.design.Disclosure

@Composable
internal fun ColumnScope.FieldCalculationCardContent(c: FieldCalculation, deleteCalc: MutableState<String?>) {
    Text(c.title, style = MaterialTheme.typography.titleMedium)
    Disclosure("Данные и результат") { CalculationReport(c) }
    TextButton(onClick = { setDeleteCalc(deleteCalc, c.id) }, content = FieldScreenLabels.deleteCalculationLabel)
}
