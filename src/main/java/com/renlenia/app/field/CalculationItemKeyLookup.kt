/*
 * Turns a per-calculation key function into a lookup by list index.
 */
package com.renlenia.app.field

class CalculationItemKeyLookup(private val key: (FieldCalculation) -> Any, private val items: List<FieldCalculation>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
