package com.renlenia.app.coating

/**
 * A closed geometric model for each source of area.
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
        /** Number of open ends on this section. */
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
        /** Number of broad sides counted (0, 1 or 2). */
        val broadSides: Int,
        val edges: Boolean,
    ) : PaintSurface

    /**
     * An area entered directly, in m².
     */
    data class Manual(val areaM2: Double) : PaintSurface
}
