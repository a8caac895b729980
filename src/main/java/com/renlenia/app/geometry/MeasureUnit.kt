/*
 * Holds a unit's key, its dimension code and a BigDecimal factor.
 */
package com.renlenia.app.geometry

import java.math.BigDecimal

data class MeasureUnit(val key: String, val dimension: String, val factor: BigDecimal)
