/*
 * Describes one spreadsheet cell: optional text, number or formula, and an integer style
 * defaulting to 0.
 */
package com.renlenia.app.tables

import java.math.BigDecimal

data class XlsxCell(
    val text: String? = null,
    val number: BigDecimal? = null,
    val formula: String? = null,
    val style: Int = 0
)
