/*
 * Callback object that, when invoked, passes the calculation's id to setDeleteCalc with
 * deleteCalc.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState

private class DeleteCalculationAction(private val calculation: FieldCalculation, private val deleteCalc: MutableState<String?>) : () -> Unit {
    override fun invoke() = setDeleteCalc(deleteCalc, calculation.id)
}
