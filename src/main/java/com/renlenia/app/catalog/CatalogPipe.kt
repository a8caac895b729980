/*
 * Describes one catalog pipe size and derives its display strings and surface area from the stored
 * fields. The family picks the standard and its source document, electric-welded versus VGP. A
 * null variant gives the electric-welded subtype.
 */
package com.renlenia.app.catalog

import kotlin.math.PI

data class CatalogPipe(
    val id: String,
    val family: CatalogFamily,
    val diameterMm: Double,
    val wallMm: Double,
    val kgPerM: Double,
    val dn: Int?,
    val variant: VgpVariant?,
    val sourcePdfPage: Int,
    val notRecommendedForNewDesign: Boolean,
) {
    val size: String get() = "${catalogNumber(diameterMm)} × ${catalogNumber(wallMm)} мм"
    val standard: String get() = if (family == CatalogFamily.ELECTRIC) "ГОСТ 10704-91" else "ГОСТ 3262-75"
    val title: String get() = if (family == CatalogFamily.VGP) "ВГП Ду $dn · $size" else size
    val subtype: String get() = when (variant) {
        VgpVariant.LIGHT -> "Лёгкая"
        VgpVariant.ORDINARY -> "Обыкновенная"
        VgpVariant.REINFORCED -> "Усиленная"
        VgpVariant.ROLLED_THREAD -> "Лёгкая под накатку резьбы · таблица 2"
        null -> "Электросварная прямошовная"
    }
    /**
     * Outer surface in m² per metre of length is π times the diameter in mm, divided by 1000; a 57
     * mm pipe gives about 0.179 m²/m.
     */
    val outerAreaPerM: Double get() = diameterMm * PI / 1000.0
    val sourceUrl: String get() = if (family == CatalogFamily.ELECTRIC) "https://navigator-trub.com/assets/sources/files/gost-10704-91.pdf" else "https://elsort.ru/files/gost_3262-75.pdf"
}
