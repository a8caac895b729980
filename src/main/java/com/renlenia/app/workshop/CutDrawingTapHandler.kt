/*
 * Selects the placement under a tap on one sheet's drawing. The tap is mapped into sheet
 * coordinates with the same transform the drag handler uses. It is then tested against each
 * placement's rotated, positioned geometry. A tap that hits no shape calls nothing, so the
 * selection is left as it was.
 */
package com.renlenia.app.workshop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Tap handler for one cut-layout drawing.
fun cutDrawingTapHandler(
    plan: CutPlan,
    onSelect: (CutPlacement) -> Unit,
    stock: WorkshopStock,
    pixelSize: MutableState<Size>,
    sheet: Int,
    project: WorkshopProject,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { tap ->
        val (scale, origin) = cutDrawingTransform(stock, pixelSize)
        // For example, with origin (10, 10) and scale 2, a tap at (30, 50) becomes sheet point
        // (10, 20).
        val sheetPoint = (tap - origin) / scale
        // Hit-test from the last placement on this sheet backwards.
        val hit = plan.placements.filter { it.sheet == sheet }.lastOrNull { placement ->
            val part = project.parts.first { it.id == placement.partId }
            val shape = WorkshopEngine.geometry(part, placement.rotation, placement.x, placement.y)
            WorkshopEngine.contains(shape, WPoint(sheetPoint.x.toDouble(), sheetPoint.y.toDouble()))
        }
        // When shapes overlap, the later placement in the list is the one reported.
        if (hit != null) onSelect(hit)
    }
}
