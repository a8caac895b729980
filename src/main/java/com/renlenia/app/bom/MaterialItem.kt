package com.renlenia.app.bom

/** A priced kind of material. */
data class MaterialItem(
    val id: String,
    val title: String,
    val type: String,
    val material: String,
    val source: String,
    val rates: List<Rate>,
    val perimeter: Double? = null,
    val innerPerimeter: Double? = null,
    val section: Double? = null,
    val cavity: Double? = null,
    val thickness: Double? = null,
    val fixedLength: Double? = null,
    val fixedWidth: Double? = null,
    val pieceVolume: Double? = null,
    val density: Band? = null,
    val flatSheet: Boolean = false,
    /** Surface area is only approximate. */
    val approximateSurface: Boolean = false,
    /** Density still needs confirmation. */
    val densityConfirmation: Boolean = false,
    val note: String = "",
    /** Volume must be offered as a valid basis even without a density. */
    val volumeBased: Boolean = false,
) {
    /** Basis values of the rates, plus volume when a density is known or the item is volume based. */
    val bases: List<AmountUnit>
        get() = (rates.map(Rate::basis) + if (density != null || volumeBased) listOf(AmountUnit.M3) else emptyList()).distinct()
}
