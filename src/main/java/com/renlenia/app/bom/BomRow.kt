/*
 * One material line of a bill of materials: catalog reference, quantity and unit, optional
 * dimensions, paint settings, package and density snapshot.
 */
package com.renlenia.app.bom

data class BomRow(
    val catalogId: String,
    val quantity: Double,
    val unit: AmountUnit,
    val length: Double? = null,
    val width: Double? = null,
    val paint: PaintMode = PaintMode.NONE,
    val ends: Boolean = false,
    val packageId: String = "",
    val basis: AmountUnit? = null,
    val confirmedDensity: Boolean = false,
    val label: String = "",
    val densitySnapshot: DensitySnapshot? = null,
    val paintEnabled: Boolean = true
) {
    /**
     * Painting is requested only when it is enabled and a mode other than NONE is set.
     */
    val paintingRequested: Boolean
        get() = paintEnabled && paint != PaintMode.NONE
}
