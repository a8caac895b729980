package com.renlenia.app.coating

/**
 * نموذج هندسي مغلق لكل مصدر مساحة.
 */
sealed interface PaintSurface {
    /**
     * A pipe section. Diameter and wall are in mm, and length is in m. The wall may be null when
     * it is not needed.
     */
    data class Pipe(
        val diameterMm: Double,
        val wallMm: Double?,
        val lengthM: Double,
        val outer: Boolean,
        val inner: Boolean,
        /** عدد الفوهات المفتوحة على هذا الجزء. */
        val openEnds: Int,
    ) : PaintSurface

    /**
     * A batch of count identical sheets. The thickness may be null when edges are not painted.
     */
    data class Sheet(
        val lengthM: Double,
        val widthM: Double,
        val thicknessMm: Double?,
        val count: Int,
        /** عدد الوجهين الكبيرين المحسوبين (0 أو 1 أو 2). */
        val broadSides: Int,
        val edges: Boolean,
    ) : PaintSurface

    /**
     * An area entered directly, in m².
     */
    data class Manual(val areaM2: Double) : PaintSurface
}
