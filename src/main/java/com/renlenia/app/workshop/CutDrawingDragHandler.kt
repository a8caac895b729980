/*
 * Lets the user drag one placement on the given sheet of a cut-layout drawing. At drag start the
 * pointer is mapped into sheet coordinates and tested against each placement's shape; the hit is
 * stored in drag and reported through onSelect. While a placement is held, each pointer move is
 * added to delta. At drag end the summed pixel offset is converted back to sheet units and a moved
 * copy goes to onMove. End and cancel both clear drag and delta, so a press on empty space moves
 * nothing.
 */
package com.renlenia.app.workshop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Drag handler for one cut-layout drawing.
fun cutDrawingDragHandler(
    plan: CutPlan,
    onSelect: (CutPlacement) -> Unit,
    stock: WorkshopStock,
    pixelSize: MutableState<Size>,
    sheet: Int,
    project: WorkshopProject,
    drag: MutableState<CutPlacement?>,
    delta: MutableState<Offset>,
    onMove: (CutPlacement) -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGestures(
        onDragStart = { start ->
            val (scale, origin) = cutDrawingTransform(stock, pixelSize)
            val sheetPoint = (start - origin) / scale
            val hit = plan.placements.filter { it.sheet == sheet }.lastOrNull { placement ->
                val part = project.parts.first { it.id == placement.partId }
                // Because lastOrNull is used, the latest matching placement in list order wins
                // where shapes overlap. first throws if no part has the placement's partId.
                val shape = WorkshopEngine.geometry(part, placement.rotation, placement.x, placement.y)
                WorkshopEngine.contains(shape, WPoint(sheetPoint.x.toDouble(), sheetPoint.y.toDouble()))
            }
            setDragPlacement(drag, hit); dragPlacement(drag)?.let { onSelect(it) }; setDragDelta(delta, Offset.Zero)
        },
        onDrag = { change, amount ->
            if (dragPlacement(drag) != null) {
                // Moves are consumed only while a placement is held, so drags over empty space
                // stay unconsumed.
                change.consume(); setDragDelta(delta, dragDelta(delta) + amount)
            }
        },
        onDragEnd = {
            dragPlacement(drag)?.let { placement ->
                val scale = cutDrawingTransform(stock, pixelSize).first
                // The scale is read again at drag end. For example, with scale 2 and a delta of
                // (40, -10), x grows by 20 and y shrinks by 5.
                onMove(placement.copy(x = placement.x + dragDelta(delta).x / scale, y = placement.y + dragDelta(delta).y / scale))
            }
            setDragPlacement(drag, null); setDragDelta(delta, Offset.Zero)
        },
        onDragCancel = { setDragPlacement(drag, null); setDragDelta(delta, Offset.Zero) },
    )
}
