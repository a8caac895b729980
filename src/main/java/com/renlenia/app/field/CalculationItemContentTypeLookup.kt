/*
 * Turns a per-calculation content-type function into a lookup by list index.
 */
package com.renlenia.app.field

class CalculationItemContentTypeLookup(private val contentType: (FieldCalculation) -> Any?, private val items: List<FieldCalculation>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
