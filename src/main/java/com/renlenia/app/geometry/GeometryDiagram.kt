/*
 * Draws a schematic picture for the selected geometry tool, with a text caption under it.
 * GeometryDiagram reads the "mode" entry and the "areaKind" or "volumeKind" entries, builds the
 * caption, and hands the tool and inputs to drawDiagram inside a Canvas. drawDiagram places every
 * shape at fractions of the canvas size. The segment for the value being computed is drawn in the
 * theme's primary color; every other line uses the onSurface color. Labels go through the Android
 * native canvas with a Paint.
 */
package com.renlenia.app.geometry

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.design.FieldCard

@Composable
fun GeometryDiagram(input: Map<String, String>) {
    // A missing "mode" becomes an empty string, so it falls through to the else branches: the
    // volume caption and the volume drawing.
    val tool = input["mode"].orEmpty()
    // UNITS mode has no picture, so nothing is emitted, not even the card.
    if (tool == "UNITS") return
    val lineColor = MaterialTheme.colorScheme.primary
    val textColor = MaterialTheme.colorScheme.onSurface
    // Density is needed because Paint takes text size in raw pixels. For example, a density of
    // 2.75 and a font scale of 1.0 give 44 px.
    val density = LocalDensity.current
    // Label text size: 16 scaled by font scale, in pixels
    val labelSize = density.fontScale * 16f * density.density
    // The same string serves as the Canvas content description and as the visible caption, so the
    // two always match. Only the MITER text comes from a string resource.
    val description = when (tool) {
        "AREA" -> if (input["areaKind"] == "TRIANGLE") "b — основание; h — перпендикулярная высота. Площадь b × h / 2." else "a и b — стороны. Площадь a × b."
        "DIAGONAL" -> "a и b — стороны прямоугольника; d — диагональ. d = √(a² + b²)."
        "CIRCLE" -> "r — радиус, D = 2r — диаметр. Длина окружности = πD."
        "SLOPE" -> "L — горизонтальная длина; h — перепад высот; s — длина наклонного участка. Уклон h / L × 100 %."
        "MITER" -> stringResource(R.string.geo_miter_help)
        else -> if (input["volumeKind"] == "CYLINDER") "D — диаметр основания, h — высота. Объём πD²h / 4." else "a, b, h — длина, ширина и высота. Объём a × b × h."
    }
    FieldCard {
        // The height is fixed at 170 dp. All coordinates in drawDiagram are fractions of width or
        // height, so a wider card stretches the drawing sideways.
        Canvas(Modifier.fillMaxWidth().height(170.dp).semantics { contentDescription = description }) {
            // Colors and label size are resolved before this lambda because MaterialTheme and
            // LocalDensity are composition locals, and they cannot be read inside the DrawScope
            // block.
            drawDiagram(tool, input, lineColor, textColor, labelSize)
        }
        Text("Схема условная", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(description, style = MaterialTheme.typography.bodyMedium)
    }
}

private fun DrawScope.drawDiagram(
    tool: String,
    inputs: Map<String, String>,
    color: Color,
    textColor: Color,
    labelSize: Float,
) {
    // The shared frame is 18% to 78% of the width and 18% to 75% of the height. On a 400×200 px
    // canvas this gives pad 72, right 312, top 36 and bottom 150.
    val pad = size.width * 0.18f
    val top = size.height * 0.18f
    val bottom = size.height * 0.75f
    val right = size.width * 0.78f
    val stroke = 2.5.dp.toPx()
    when (tool) {
        "AREA" -> {
            // Any areaKind other than "TRIANGLE", including a missing one, draws the rectangle.
            if (inputs["areaKind"] == "TRIANGLE") {
                val left = Offset(pad, bottom); val apex = Offset(size.width * 0.50f, top); val barRight = Offset(right, bottom)
                drawLineSegment(color, textColor, stroke, left, barRight); drawLineSegment(color, textColor, stroke, left, apex)
                // The highlighted segment drops straight down from the apex to the base, marking
                // the height h.
                drawLineSegment(color, textColor, stroke, barRight, apex); drawLineSegment(color, textColor, stroke, apex, Offset(apex.x, bottom), true)
                // drawText positions text by its baseline, so an offset of 1.2 label sizes puts
                // the letter fully below the base line.
                drawLabel(textColor, labelSize, "b", size.width * 0.45f, bottom + labelSize * 1.2f)
                drawLabel(textColor, labelSize, "h", size.width * 0.53f, size.height * 0.50f)
            } else {
                // The rectangle is drawn as an outline in the normal color with no highlighted
                // edge.
                drawRect(color = textColor, topLeft = Offset(pad, top), size = Size(right - pad, bottom - top), style = Stroke(stroke))
                drawLabel(textColor, labelSize, "a", size.width * 0.45f, bottom + labelSize * 1.2f)
                drawLabel(textColor, labelSize, "b", right + labelSize / 2f, size.height * 0.50f)
            }
        }
        "MITER" -> {
            // The two arms meet at the apex (48% of the width, 62% of the height) and form the
            // angle labelled β. The highlighted third segment rises from the frame's bottom line
            // across that corner.
            val run = size.width * 0.48f; val apex = Offset(run, size.height * 0.62f)
            drawLineSegment(color, textColor, stroke, Offset(size.width * 0.15f, apex.y), apex)
            drawLineSegment(color, textColor, stroke, apex, Offset(size.width * 0.75f, size.height * 0.15f))
            drawLineSegment(color, textColor, stroke, Offset(size.width * 0.46f, bottom), Offset(size.width * 0.60f, size.height * 0.31f), true)
            drawLabel(textColor, labelSize, "β", size.width * 0.62f, size.height * 0.57f)
            drawLabel(textColor, labelSize, "φ = β / 2", size.width * 0.15f, size.height * 0.20f)
        }
        "DIAGONAL" -> {
            drawRect(color = textColor, topLeft = Offset(pad, top), size = Size(right - pad, bottom - top), style = Stroke(stroke))
            // The diagonal runs from the bottom-left corner to the top-right corner and is
            // highlighted as d.
            drawLineSegment(color, textColor, stroke, Offset(pad, bottom), Offset(right, top), true)
            drawLabel(textColor, labelSize, "a", size.width * 0.45f, bottom + labelSize * 1.2f)
            drawLabel(textColor, labelSize, "b", right + labelSize / 2f, size.height * 0.50f)
            drawLabel(textColor, labelSize, "d", size.width * 0.44f, size.height * 0.37f)
        }
        "CIRCLE" -> {
            // The radius depends only on the height, so the circle's diameter is always 70% of the
            // canvas height.
            val center = Offset(size.width / 2f, size.height / 2f); val radius = size.height * 0.35f
            drawCircle(color = textColor, radius = radius, center = center, style = Stroke(stroke))
            drawLineSegment(color, textColor, stroke, center, Offset(center.x + radius, center.y), true)
            drawLabel(textColor, labelSize, "r", center.x + radius / 2f, center.y - labelSize / 2f)
        }
        "SLOPE" -> {
            // The slope is drawn as a right triangle: the base L, a vertical rise h at the right,
            // and the highlighted hypotenuse s.
            drawLineSegment(color, textColor, stroke, Offset(pad, bottom), Offset(right, bottom))
            drawLineSegment(color, textColor, stroke, Offset(right, bottom), Offset(right, top))
            drawLineSegment(color, textColor, stroke, Offset(pad, bottom), Offset(right, top), true)
            drawLabel(textColor, labelSize, "L", size.width * 0.45f, bottom + labelSize * 1.2f)
            drawLabel(textColor, labelSize, "h", right + labelSize / 2f, size.height * 0.50f)
            drawLabel(textColor, labelSize, "s", size.width * 0.43f, size.height * 0.36f)
        }
        else -> if (inputs["volumeKind"] == "CYLINDER") {
            // The ellipse height equals the top margin. With a height of 200 px this is 36 px, so
            // the ellipses span y 36–72 and y 114–150.
            val ellipseHeight = top
            drawOval(color = textColor, topLeft = Offset(pad, top), size = Size(right - pad, ellipseHeight), style = Stroke(stroke))
            drawOval(color = textColor, topLeft = Offset(pad, bottom - ellipseHeight), size = Size(right - pad, ellipseHeight), style = Stroke(stroke))
            // The side lines meet the ellipses at their vertical middles. In the example above
            // these are y 54 and y 132.
            val topY = top + ellipseHeight / 2f; val bottomY = bottom - ellipseHeight / 2f
            drawLineSegment(color, textColor, stroke, Offset(pad, topY), Offset(pad, bottomY))
            drawLineSegment(color, textColor, stroke, Offset(right, topY), Offset(right, bottomY))
            // The highlighted chord through the middle of the top ellipse is the diameter D.
            drawLineSegment(color, textColor, stroke, Offset(pad, topY), Offset(right, topY), true)
            drawLabel(textColor, labelSize, "D", size.width * 0.46f, topY - labelSize / 3f)
            drawLabel(textColor, labelSize, "h", right + labelSize / 2f, size.height * 0.50f)
        } else {
            drawRect(color = textColor, topLeft = Offset(pad, top), size = Size(right - pad, bottom - top), style = Stroke(stroke))
            // depthY is negative, which moves the rear edges up. On a 400×200 px canvas they shift
            // 32 px right and 20 px up.
            val depthX = size.width * 0.08f; val depthY = -size.height * 0.10f
            val rearLeft = Offset(pad + depthX, top + depthY); val rearRight = Offset(right + depthX, top + depthY)
            drawLineSegment(color, textColor, stroke, Offset(pad, top), rearLeft)
            drawLineSegment(color, textColor, stroke, Offset(right, top), rearRight)
            drawLineSegment(color, textColor, stroke, rearLeft, rearRight)
            // Only edges on the visible side are added. No rear-left vertical edge and no rear
            // bottom edge are drawn.
            drawLineSegment(color, textColor, stroke, rearRight, Offset(rearRight.x, bottom + depthY))
            drawLineSegment(color, textColor, stroke, Offset(right, bottom), Offset(rearRight.x, bottom + depthY))
            drawLabel(textColor, labelSize, "a", size.width * 0.42f, bottom + labelSize * 1.2f)
            drawLabel(textColor, labelSize, "b", right + depthX / 2f, bottom + labelSize / 2f)
            drawLabel(textColor, labelSize, "h", rearRight.x + labelSize / 2f, size.height * 0.50f)
        }
    }
}

/**
 * The first color is used only when highlighted is true; otherwise the normal color is used.
 */
private fun DrawScope.drawLineSegment(color: Color, normal: Color, stroke: Float, start: Offset, end: Offset, highlighted: Boolean = false) {
    drawLine(color = if (highlighted) color else normal, start = start, end = end, strokeWidth = stroke)
}

private fun DrawScope.drawLabel(color: Color, size: Float, text: String, x: Float, y: Float) {
    // A new anti-aliased Paint is built on every call. With Paint's default left alignment, (x, y)
    // is the left end of the text baseline.
    drawContext.canvas.nativeCanvas.drawText(text, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.toArgb(); textSize = size })
}
