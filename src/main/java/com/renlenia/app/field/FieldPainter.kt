/*
 * Draws field marks onto a Canvas for one asset page. Each mark's fractional points are scaled to
 * pixels, traced as an outline or filled area, and labeled with a numbered caption built by
 * description. Captions are placed greedily in list order against earlier captions, so the order
 * of marks decides which ones keep a full caption.
 */
package com.renlenia.app.field

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import com.renlenia.app.bom.fmt
import kotlin.math.hypot
import kotlin.math.max

/** Рисует метки страницы с пронумерованными подписями; если подпись не помещается
 * без перекрытия с уже размещёнными, рисуется только номер в кружке. */
object FieldPainter {
    private const val ORANGE = 0xFFB94715.toInt()

    /**
     * Joins the non-blank label and the formatted measurement with " · ". Either part may be
     * absent, and with neither the result is empty. The unit is m² for AREA marks and m otherwise.
     */
    fun description(mark: FieldMark, asset: FieldAsset): String {
        val value = FieldMath.value(mark, asset)?.let { "${fmt(it)} ${if (mark.kind == FieldMarkKind.AREA) "м²" else "м"}" }
        return listOfNotNull(mark.label.takeIf(String::isNotBlank), value).joinToString(" · ")
    }

    fun draw(
        canvas: Canvas,
        marks: List<FieldMark>,
        asset: FieldAsset,
        page: Int,
        w: Float,
        h: Float,
        textSize: Float = 16f,
    ) {
        val placed = mutableListOf<RectF>()
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ORANGE; style = Paint.Style.STROKE; strokeWidth = max(1f, textSize / 6f)
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; this.textSize = textSize; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
        val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEE191C1E.toInt() }
        // Numbers count only the filtered marks, so caption 1 is the first mark on this asset page
        // in list order.
        marks.filter { it.page == page && it.assetId == asset.id }.forEachIndexed { index, mark ->
            val label = index + 1
            val points = mark.points.map { PointF((w * it.x).toFloat(), (h * it.y).toFloat()) }
            val path = Path().also { p ->
                p.moveTo(points.first().x, points.first().y)
                points.drop(1).forEach { p.lineTo(it.x, it.y) }
                if (mark.kind == FieldMarkKind.AREA) p.close()
            }
            if (mark.kind == FieldMarkKind.AREA) {
                val fill = Paint(stroke).apply { style = Paint.Style.FILL; color = 0x33B94715 }
                canvas.drawPath(path, fill)
            }
            // NOTE marks get no outline, only a caption or number.
            if (mark.kind != FieldMarkKind.NOTE) canvas.drawPath(path, stroke)
            if (mark.kind == FieldMarkKind.DIMENSION) {
                val a = points[0]
                val b = points[1]
                val dx = b.x - a.x
                val dy = b.y - a.y
                val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (len > 0f) {
                    // The unit perpendicular times half the text size gives end ticks one textSize
                    // long. For example, a=(0,0), b=(100,0) and textSize 16 give ox=0 and oy=8.
                    val ox = -dy / len * textSize / 2f
                    val oy = dx / len * textSize / 2f
                    canvas.drawLine(a.x - ox, a.y - oy, a.x + ox, a.y + oy, stroke)
                    canvas.drawLine(b.x - ox, b.y - oy, b.x + ox, b.y + oy, stroke)
                }
            }
            val fullCaption = "$label. ${description(mark, asset)}"
            val maxTextWidth = max(textSize * 2f, w * 0.8f)
            val fits = text.breakText(fullCaption, true, maxTextWidth, null)
            // When breakText reports a shortfall, one character fewer is kept to leave room for
            // the ellipsis, and at least one character is kept.
            val caption = if (fits < fullCaption.length) fullCaption.take(max(1, fits - 1)) + "…" else fullCaption
            val captionWidth = text.measureText(caption) + textSize
            val captionHeight = textSize * 1.7f
            val center = if (points.size == 1) points.first() else PointF(
                points.sumOf { it.x.toDouble() }.toFloat() / points.size,
                points.sumOf { it.y.toDouble() }.toFloat() / points.size,
            )
            val anchorX = (center.x - captionWidth / 2f).coerceIn(0f, max(0f, w - captionWidth))
            // Vertical slots, measured in caption heights, alternate above and below the center
            // and move outward. Each top is clamped into the canvas, so near an edge several slots
            // can give the same rectangle.
            val candidates = listOf(-1.3f, 0.4f, -3.2f, 2.3f, -5.1f, 4.2f, -7.0f, 6.1f).map { slot ->
                val top = (center.y + slot * captionHeight).coerceIn(0f, max(0f, h - captionHeight))
                RectF(anchorX, top, anchorX + captionWidth, top + captionHeight)
            }
            val captionRect = candidates.firstOrNull { rect -> placed.none { RectF.intersects(rect, it) } }
            if (captionRect != null) {
                canvas.drawRoundRect(captionRect, textSize / 3f, textSize / 3f, chip)
                canvas.drawText(caption, captionRect.left + textSize / 2f, captionRect.top + textSize * 1.2f, text)
                placed += captionRect
            } else {
                // With every slot taken, only the number is drawn in a circle at the center.
                // Circles are not added to placed, so later captions may cover them.
                val radius = textSize * 0.8f
                canvas.drawCircle(center.x, center.y, radius, chip)
                val number = label.toString()
                canvas.drawText(number, center.x - text.measureText(number) / 2f, center.y + textSize / 3f, text)
            }
        }
    }
}
