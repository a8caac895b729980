/*
 * Renders the calculation at the given index inside a card and passes the shared delete-target
 * state on to the card content. The index must lie within items, or the list access throws.
 */
package com.renlenia.app.field

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renlenia.app.design.FieldCard

@Composable
fun LazyItemScope.FieldCalculationItem(items: List<FieldCalculation>, index: Int, deleteCalc: MutableState<String?>) {
    val calculation = items[index]
    FieldCard { FieldCalculationCardContent(calculation, deleteCalc) }
}
