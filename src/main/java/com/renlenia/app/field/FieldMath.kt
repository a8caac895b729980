/*
 * Converts marks drawn on a page into real-world measurements, scaling point coordinates by the
 * page width and height. A scale segment of known metres gives units per metre. From that, length
 * sums segment distances, and area checks for a simple polygon before applying the shoelace
 * formula. value memoizes results per mark, size and scale under a lock, and stale compares a
 * fresh value with a link's stored one.
 */
package com.renlenia.app.field

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object FieldMath {
    // Access-ordered cache of computed values, capped at 512 entries
    private val values = object : LinkedHashMap<Triple<FieldMark, FieldSize, FieldScale?>, Double>(128, 0.75f, true) {
        // The map is in access order, so returning true once the size passes 512 evicts the least
        // recently used entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<FieldMark, FieldSize, FieldScale?>, Double>) = size > 512
    }
    private fun distance(a: FieldPoint, b: FieldPoint, size: FieldSize): Double = hypot((b.x-a.x)*size.width, (b.y-a.y)*size.height)
    /**
     * Rejects NaN, infinities and negatives, but lets zero through, so callers check positivity
     * themselves.
     */
    private fun finite(v: Double): Double = v.takeIf { it.isFinite() }?.takeIf { it >= 0.0 } ?: throw IllegalArgumentException("Результат за пределами диапазона")
    /**
     * Example: a segment 200 units long marked as 4 metres gives 50 units per metre.
     */
    fun unitsPerMetre(size: FieldSize, scale: FieldScale): Double = finite(distance(scale.a, scale.b, size) / scale.metres).takeIf { it > 0 } ?: throw IllegalArgumentException("Отрезок масштаба слишком мал")
    fun length(points: List<FieldPoint>, size: FieldSize, scale: FieldScale): Double { require(points.size >= 2); return finite(points.zipWithNext().sumOf { (a,b)->distance(a,b,size) } / unitsPerMetre(size, scale)).also { require(it > 0) } }
    fun area(points: List<FieldPoint>, size: FieldSize, scale: FieldScale): Double {
        require(points.size >= 3 && points.distinct().size == points.size) { "Для площади нужны разные вершины" }
        for (firstIndex in points.indices) for (secondIndex in firstIndex + 1 until points.size) {
            // Skips edge pairs that share a vertex, including the closing edge paired with the
            // first.
            if (secondIndex == firstIndex + 1 || (firstIndex == 0 && secondIndex == points.lastIndex)) continue
            val a = points[firstIndex]; val b = points[(firstIndex + 1) % points.size]; val c = points[secondIndex]; val d = points[(secondIndex + 1) % points.size]
            // A proper crossing puts each edge's endpoints strictly on opposite sides of the other
            // edge.
            val crossing = cross(a,b,c) * cross(a,b,d) < 0 && cross(c,d,a) * cross(c,d,b) < 0
            if (crossing || onSegment(a,b,c) || onSegment(a,b,d) || onSegment(c,d,a) || onSegment(c,d,b)) throw IllegalArgumentException("Контур пересекает сам себя")
        }
        // The sign follows the winding direction, and abs below removes it.
        val shoelace = points.indices.sumOf { i -> val a = points[i]; val b = points[(i + 1) % points.size]; a.x * b.y - b.x * a.y }
        val units = unitsPerMetre(size, scale)
        // Example: a unit square on a 100×100 page gives a shoelace sum of 2, and
        // 2·10000/(2·50·50) = 4 m².
        return finite(abs(shoelace) * size.width * size.height / (2 * units * units)).also { require(it > 0) { "Площадь контура равна нулю" } }
    }
    private fun cross(a: FieldPoint, b: FieldPoint, c: FieldPoint) = (b.x-a.x) * (c.y-a.y) - (b.y-a.y) * (c.x-a.x)
    private fun onSegment(a: FieldPoint, b: FieldPoint, c: FieldPoint) = abs(cross(a,b,c)) < 1e-12 && c.x in (min(a.x,b.x)-1e-12)..(max(a.x,b.x)+1e-12) && c.y in (min(a.y,b.y)-1e-12)..(max(a.y,b.y)+1e-12)
    fun value(mark: FieldMark, asset: FieldAsset): Double? = mark.takeIf { it.kind != FieldMarkKind.NOTE }?.let {
        val size = asset.sizes[it.page]; val scale = asset.scales[it.page]
        val key = Triple(it, size, scale)
        // Compute runs while the lock is held, and a throwing compute caches nothing.
        synchronized(values) { values.getOrPut(key) { when (it.kind) {
            FieldMarkKind.NOTE -> error("Нет числового размера")
            // Only this branch works without a scale, so the key may hold a null scale.
            FieldMarkKind.DIMENSION -> requireNotNull(it.manualMetres)
            FieldMarkKind.LENGTH -> length(it.points, size, requireNotNull(scale))
            FieldMarkKind.AREA -> area(it.points, size, requireNotNull(scale))
        } } }
    }
    fun stale(doc: FieldDocument, link: FieldLink): Boolean {
        // first throws if the mark or asset id is not found.
        val mark = doc.marks.first { it.id == link.markId }; val asset = doc.assets.first { it.id == mark.assetId }
        val current = value(mark, asset) ?: return true
        // Relative tolerance of 1e-9 with an absolute floor of 1e-9; a stored 1000 tolerates a
        // difference of up to 1e-6.
        return abs(current - link.value) > maxOf(1e-9, abs(link.value) * 1e-9)
    }
}
