/*
 * Pairs a source row with an optional resolved row; included defaults to true.
 */
package com.renlenia.app.bom

data class MaterialStagedRow(
    val source: MaterialSourceRow,
    val resolved: BomRow? = null,
    val included: Boolean = true,
)
