package com.renlenia.app.coating

/**
 * Result of one coating estimate. The area is always in m², while the four amounts share the
 * single unit held in unit.
 */
data class CoatingResult(
    /** All areas shown are in m²; only the amounts are converted to kg/L. */
    val areaM2: Double,
    val perLayer: Double,
    val total: Double,
    val reserve: Double,
    val withReserve: Double,
    val unit: PaintAmountUnit,
)
