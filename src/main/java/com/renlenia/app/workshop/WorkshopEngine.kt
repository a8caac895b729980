/*
 * Computes contours, areas and masses of workshop parts, validates parts and projects against
 * fixed limits, and lays flat parts out on stock sheets. outline gives each shape's contour in
 * local millimetres; geometry rotates it and shifts its bounding box to a chosen corner; within
 * and conflict test placed geometries against the sheet and each other. plan validates first, then
 * places copies greedily, largest first, at the lowest-then-leftmost free candidate on an existing
 * sheet of matching thickness before opening a new sheet. Per-sheet geometry lists are shared
 * between plan's loop, which appends to them, and its nested find, which reads them. validMove
 * re-checks one moved placement by the same rules.
 */
package com.renlenia.app.workshop

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object WorkshopEngine {
    /**
     * Tolerance for every geometric comparison here; points closer than this count as touching.
     */
    private const val EPS = 1e-7
    /**
     * Most contours start at the origin. Trapezoid example: a = 100, c = 60, b = 40 puts the top
     * corners at x = 80 and x = 20, centring the short base. Shapes without their own branch, TUBE
     * included, become an a × b rectangle.
     */
    fun outline(p: WorkshopPart): List<WPoint> = when (p.shape) {
        PartShape.DISC, PartShape.CABLE -> (0 until 64).map { i ->
            val ang = 2.0 * PI * i / 64.0
            // A 64-gon inscribed in a circle of diameter a whose bounding box starts at the
            // origin.
            WPoint(p.a / 2.0 * (1.0 + cos(ang)), p.a / 2.0 * (1.0 + sin(ang)))
        }
        PartShape.ANGLE -> listOf(
            WPoint(0.0, 0.0), WPoint(p.a, 0.0), WPoint(p.a, p.t),
            WPoint(p.t, p.t), WPoint(p.t, p.b), WPoint(0.0, p.b),
        )
        PartShape.TRAPEZOID -> listOf(
            WPoint(0.0, 0.0), WPoint(p.a, 0.0),
            WPoint((p.a + p.c) / 2.0, p.b), WPoint((p.a - p.c) / 2.0, p.b),
        )
        PartShape.TRIANGLE -> listOf(WPoint(0.0, 0.0), WPoint(p.a, 0.0), WPoint(0.0, p.b))
        PartShape.POLYGON -> {
            // The polygon is translated so its smallest x and y become zero.
            val mx = p.points.minOf { it.x }
            val my = p.points.minOf { it.y }
            p.points.map { WPoint(it.x - mx, it.y - my) }
        }
        else -> listOf(WPoint(0.0, 0.0), WPoint(p.a, 0.0), WPoint(p.a, p.b), WPoint(0.0, p.b))
    }
    /**
     * Shoelace formula; the result is positive for counterclockwise order in y-up axes, and an
     * empty list gives 0.
     */
    fun signedArea(poly: List<WPoint>): Double {
        var sum = 0.0
        for (i in poly.indices) { val p = poly[i]; val q = poly[(i + 1) % poly.size]; sum += p.x * q.y - q.x * p.y }
        return sum / 2.0
    }
    /**
     * Discs use the exact circle rather than the 64-gon. Tube example: 40 × 20 with wall 2 gives
     * 800 − 36 · 16 = 224 mm².
     */
    fun faceArea(p: WorkshopPart): Double = when (p.shape) {
        PartShape.DISC, PartShape.CABLE -> PI * p.a * p.a / 4.0
        PartShape.TUBE -> p.a * p.b - (p.a - 2.0 * p.t) * (p.b - 2.0 * p.t)
        else -> abs(signedArea(outline(p)))
    }
    /**
     * Area in mm² times thickness in mm gives mm³; dividing by 1e9 gives m³, so with density in
     * kg/m³ the result is kilograms for the whole quantity. Flat shapes are t thick, other shapes
     * extend along length; CABLE has no mass.
     */
    fun mass(p: WorkshopPart, density: Double = 7850.0): Double? {
        if (p.shape == PartShape.CABLE) return null
        val thickness = if (p.shape.flat) p.t else p.length
        return faceArea(p) * thickness * p.qty * density / 1e9
    }
    /**
     * Each require throws IllegalArgumentException with the shown Russian message, so the first
     * broken rule decides what the user sees.
     */
    fun checkPart(p: WorkshopPart) {
        require(p.id.isNotBlank() && p.id.length <= 100 && p.name.length <= 100) { "Проверьте название детали" }
        require(p.qty in 1..200) { "Количество: от 1 до 200 шт." }
        require(listOf(p.a, p.b, p.c, p.t, p.length).all { it.isFinite() && it >= 0.0 && it <= 100_000.0 }) { "Размеры: от 0 до 100 000 мм" }
        require(p.t > 0.0 || p.shape == PartShape.CABLE) { "Введите толщину детали" }
        if (p.shape == PartShape.POLYGON) {
            require(p.points.size in 3..60 && p.points.all { it.x.isFinite() && it.y.isFinite() && abs(it.x) <= 100_000.0 && abs(it.y) <= 100_000.0 }) { "Контур: от 3 до 60 точек" }
            // A zero-area contour, such as all points on one line, is rejected before the edge
            // checks.
            require(abs(signedArea(p.points)) > EPS) { "У контура должна быть площадь" }
            for (i in p.points.indices) {
                val a = p.points[i]; val b = p.points[(i + 1) % p.points.size]
                // Includes the closing edge from the last point back to the first.
                require(distance(a, b) > EPS) { "Точки контура не должны повторяться" }
                for (j in i + 1 until p.points.size) {
                    val c = p.points[j]; val d = p.points[(j + 1) % p.points.size]
                    // Neighbouring edges share an endpoint and would always count as touching, so
                    // they are skipped; the last edge also neighbours the first. The j loop starts
                    // after i, so each pair is tested once.
                    val adjacent = j == i + 1 || (i == 0 && j == p.points.lastIndex)
                    require(adjacent || !segmentsTouch(a, b, c, d)) { "Контур пересекает сам себя" }
                }
            }
        } else {
            require(p.a > 0.0) { "Введите ширину или диаметр" }
            // Discs and cables are sized by diameter a alone.
            require(p.shape in listOf(PartShape.DISC, PartShape.CABLE) || p.b > 0.0) { "Введите высоту детали" }
            require(p.shape != PartShape.TRAPEZOID || p.c > 0.0) { "Введите второе основание" }
        }
        require(p.shape.flat || p.length > 0.0) { "Введите длину заготовки" }
        require(p.shape != PartShape.ANGLE || p.t < min(p.a, p.b)) { "Толщина уголка должна быть меньше полок" }
        require(p.shape != PartShape.TUBE || 2 * p.t < min(p.a, p.b)) { "Толщина стенки должна быть меньше половины размера трубы" }
        // There can be fewer stored positions than copies, never more.
        require(p.positions.size <= p.qty && p.positions.all {
            listOf(it.x, it.y, it.z, it.rx, it.ry, it.rz).all { v -> v.isFinite() && abs(v) <= 100_000.0 }
        }) { "Проверьте положение деталей" }
    }
    fun check(project: WorkshopProject) {
        val s = project.stock; require(project.parts.size <= 100) { "Не более 100 разных деталей" }
        require(project.parts.map { it.id }.distinct().size == project.parts.size) { "Номера деталей повторяются" }
        require(project.parts.sumOf { it.qty } <= 500) { "Не более 500 экземпляров в сборке" }
        // Only flat parts go into the sheet layout, so they have their own limit.
        require(project.parts.filter { it.shape.flat }.sumOf { it.qty } <= 200) { "Не более 200 листовых деталей в раскладке" }
        require(listOf(s.width, s.height).all { it.isFinite() && it > 0 && it <= 100_000 }) { "Введите размеры листа от 1 до 100 000 мм" }
        require(s.kerf.isFinite() && s.kerf in 0.0..100.0) { "Зазор реза: от 0 до 100 мм" }
        // The margin on both sides must leave a usable area in each direction.
        require(s.margin.isFinite() && s.margin >= 0 && 2 * s.margin < min(s.width, s.height)) { "Отступ от края слишком велик" }
        project.parts.forEach(::checkPart)
    }
    /**
     * Rotates counterclockwise (in y-up axes) about the origin, then shifts so the bounding box's
     * lower-left corner is at (x, y); width and height are that box. Only DISC gets a radius, and
     * contains and conflict then treat it as an exact circle centred at (x + r, y + r).
     */
    fun geometry(p: WorkshopPart, rotation: Int = 0, x: Double = 0.0, y: Double = 0.0): WGeometry {
        val angle = Math.toRadians(rotation.toDouble())
        val rotated = outline(p).map {
            WPoint(
                it.x * cos(angle) - it.y * sin(angle),
                it.x * sin(angle) + it.y * cos(angle),
            )
        }
        val minX = rotated.minOf { it.x }; val minY = rotated.minOf { it.y }
        val points = rotated.map { WPoint(it.x - minX + x, it.y - minY + y) }
        return WGeometry(
            points, x, y, rotated.maxOf { it.x } - minX, rotated.maxOf { it.y } - minY,
            if (p.shape == PartShape.DISC) p.a / 2.0 else null,
        )
    }
    private fun distance(a: WPoint, b: WPoint) = hypot(a.x - b.x, a.y - b.y)
    private fun cross(a: WPoint, b: WPoint, c: WPoint) = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
    /**
     * Projects p onto the line through a and b and clamps the parameter to the segment; a
     * zero-length segment measures to a.
     */
    private fun segmentDistance(p: WPoint, a: WPoint, b: WPoint): Double {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        val t = if (len2 > 0.0) (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0) else 0.0
        return distance(p, WPoint(a.x + t * dx, a.y + t * dy))
    }
    /**
     * Only proper crossings count: each segment's endpoints must lie strictly, beyond EPS, on
     * opposite sides of the other. Touching and collinear overlap are left to segmentsTouch's
     * endpoint distances.
     */
    private fun segmentsCross(a: WPoint, b: WPoint, c: WPoint, d: WPoint): Boolean {
        val ab = cross(a, b, c); val ac = cross(a, b, d); val cd = cross(c, d, a); val ce = cross(c, d, b)
        return (ab > EPS && ac < -EPS || ab < -EPS && ac > EPS) && (cd > EPS && ce < -EPS || cd < -EPS && ce > EPS)
    }
    private fun segmentsTouch(a: WPoint, b: WPoint, c: WPoint, d: WPoint): Boolean {
        if (segmentsCross(a, b, c, d)) return true
        return minOf(segmentDistance(a, c, d), segmentDistance(b, c, d), segmentDistance(c, a, b), segmentDistance(d, a, b)) < EPS
    }
    /**
     * Even-odd ray cast to the right. Points within EPS of an edge return false, so the boundary
     * counts as outside. The division runs only when the edge straddles p.y, so b.y − a.y is not
     * zero there.
     */
    private fun inside(p: WPoint, poly: List<WPoint>): Boolean {
        var odd = false
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            if (segmentDistance(p, a, b) < EPS) return false
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) odd = !odd
        }
        return odd
    }
    /**
     * Unlike inside, the boundary counts as contained here.
     */
    fun contains(g: WGeometry, p: WPoint): Boolean {
        g.radius?.let { return hypot(p.x - g.x - it, p.y - g.y - it) <= it + EPS }
        if (inside(p, g.points)) return true
        return g.points.indices.any { i -> segmentDistance(p, g.points[i], g.points[(i + 1) % g.points.size]) < EPS }
    }
    /**
     * True when the shapes overlap or come closer than gap. The bounding-box distance rejects far
     * pairs first: a at x 0 with width 100 and b at x 103 give dx = 3, which exceeds gap 2, so the
     * result is false.
     */
    fun conflict(a: WGeometry, b: WGeometry, gap: Double): Boolean {
        val dx = max(a.x - b.x - b.width, max(b.x - a.x - a.width, 0.0))
        val dy = max(a.y - b.y - b.height, max(b.y - a.y - a.height, 0.0))
        if (hypot(dx, dy) > gap + EPS) return false
        val ra = a.radius; val rb = b.radius
        // Two discs: the distance between centres is compared with both radii plus the gap.
        if (ra != null && rb != null) return hypot(a.x + ra - b.x - rb, a.y + ra - b.y - rb) < ra + rb + gap - EPS
        if (ra == null && rb == null) {
            for (i in a.points.indices) for (j in b.points.indices) {
                val a1 = a.points[i]; val a2 = a.points[(i + 1) % a.points.size]
                val b1 = b.points[j]; val b2 = b.points[(j + 1) % b.points.size]
                if (segmentsCross(a1, a2, b1, b2)) return true
                // Edges closer than the gap conflict even though they do not cross.
                if (gap > EPS && minOf(
                    segmentDistance(a1, b1, b2), segmentDistance(a2, b1, b2),
                    segmentDistance(b1, a1, a2), segmentDistance(b2, a1, a2),
                ) < gap - EPS) return true
            }
            // Catches containment without crossings. Two identical squares in the same spot have
            // no proper crossings, and every vertex lies on the other's boundary, where inside is
            // false; the edge samples nudged inward then report the overlap.
            return a.points.any { inside(it, b.points) } || b.points.any { inside(it, a.points) }
            || conflictSamples(a.points).any { inside(it, b.points) }
            || conflictSamples(b.points).any { inside(it, a.points) }
        }
        // Disc against polygon: the disc's centre lies inside, or an edge comes within radius plus
        // gap.
        val disc = if (ra != null) a else b
        val poly = if (ra != null) b.points else a.points
        val r = disc.radius!!
        val center = WPoint(disc.x + r, disc.y + r)
        if (inside(center, poly)) return true
        return poly.indices.any { i -> segmentDistance(center, poly[i], poly[(i + 1) % poly.size]) < r + gap - EPS }
    }
    // Середины рёбер, слегка сдвинутые внутрь контура.
    private fun conflictSamples(list: List<WPoint>): List<WPoint> =
        list.mapIndexedNotNull { index, a ->
            val b = list[(index + 1) % list.size]
            val length = distance(a, b)
            // For counterclockwise contours the left normal (−dy, dx) points inward; side flips it
            // for clockwise ones.
            val side = if (signedArea(list) > 0) 1.0 else -1.0
            // The nudge is 0.001 mm, or 1% of the edge length for edges shorter than 0.1 mm.
            val step = min(0.001, length / 100.0)
            WPoint(
                (a.x + b.x) / 2.0 - (b.y - a.y) / length * step * side,
                (a.y + b.y) / 2.0 + (b.x - a.x) / length * step * side,
            )
        }
    /**
     * Compares the bounding box, not the contour, with the sheet minus its margin, allowing EPS.
     */
    fun within(g: WGeometry, s: WorkshopStock) = g.x >= s.margin - EPS && g.y >= s.margin - EPS
        && g.x + g.width <= s.width - s.margin + EPS && g.y + g.height <= s.height - s.margin + EPS
    fun plan(project: WorkshopProject): CutPlan {
        // Throws on an invalid project before any layout work.
        check(project); val s = project.stock
        // One entry per copy, paired with its instance index and ordered by longer unrotated
        // bounding side, then by area, both descending.
        val items = project.parts.filter { it.shape.flat }.flatMap { p -> (0 until p.qty).map { p to it } }
            .sortedWith(compareByDescending<Pair<WorkshopPart, Int>> { geometry(it.first).let { g -> max(g.width, g.height) } }
                .thenByDescending { geometry(it.first).let { g -> g.width * g.height } })
        val sheets = mutableListOf<CutSheet>(); val placements = mutableListOf<CutPlacement>()
        // Geometries placed so far, keyed by sheet index.
        val unplaced = mutableListOf<Pair<String, Int>>(); val sheetGeometries = mutableMapOf<Int, MutableList<WGeometry>>()
        // Returns the best free position for this copy on the sheet, or null when none fits.
        fun find(p: WorkshopPart, i: Int, sheet: CutSheet): CutPlacement? {
            val occupied = sheetGeometries.getValue(sheet.index)
            // Candidates start at the margin corner, then add positions beside each placed box,
            // kerf away.
            val candidates = mutableListOf(WPoint(s.margin, s.margin))
            val kerf = s.kerf
            // Углы и стыки уже занятых деталей с учётом ширины реза.
            fun addCoordinates(g: WGeometry) {
                candidates += listOf(
                    WPoint(g.x + g.width + kerf, g.y), WPoint(g.x, g.y + g.height + kerf),
                    WPoint(s.margin, g.y + g.height + kerf), WPoint(g.x + g.width + kerf, s.margin),
                    WPoint(g.x, g.y),
                )
                // A diagonal shift by this amount moves a line with the slope of the box's
                // diagonal kerf away, plus 1e-5; for a 100 × 100 box with kerf 2 that is 1.414 +
                // 1e-5.
                val align = hypot(g.width, g.height) * kerf / (g.width + g.height) + 1e-5
                candidates += WPoint(g.x + align, g.y + align)
                // A horizontal shift of kerf·diagonal/height likewise puts kerf between parallel
                // diagonal lines.
                if (g.height > EPS) candidates += WPoint(g.x + hypot(g.width, g.height) * kerf / g.height + 1e-5, g.y)
                if (g.width > EPS) candidates += WPoint(g.x, g.y + hypot(g.width, g.height) * kerf / g.width + 1e-5)
            }
            occupied.forEach { addCoordinates(it) }
            // The 24 smallest distinct coordinates on each axis are crossed into a grid of up to
            // 576 extra candidates.
            val sampledXs = candidates.map { it.x }.distinct().sorted().take(24)
            val sampledYs = candidates.map { it.y }.distinct().sorted().take(24)
            for (y in sampledYs) for (x in sampledXs) candidates += WPoint(x, y)
            var best: CutPlacement? = null; var bestScore = Double.POSITIVE_INFINITY
            for (rot in if (p.rotate) listOf(0, 90, 180, 270) else listOf(0)) {
                val g = geometry(p, rot)
                val diagonal = mutableListOf<WPoint>()
                // Shapes with sloped edges get extra anchor positions that corner-based candidates
                // would miss.
                val slanted = p.shape in listOf(PartShape.TRIANGLE, PartShape.TRAPEZOID, PartShape.POLYGON)
                if (slanted) {
                    // Опорные точки детали совмещаются с опорными точками крупнейших
                    // занятых деталей со сдвигом на ширину реза.
                    val align = kerf + 1e-5
                    // Up to 6 obstacles × 6 obstacle vertices × 6 part vertices × 5 offsets, so at
                    // most 1080 translations that set a part vertex next to an obstacle vertex.
                    for (occupiedPart in occupied.sortedByDescending { it.width * it.height }.take(6)) for (obstacleSample in planSamples(occupiedPart.points)) for (itemSample in planSamples(g.points)) for (delta in listOf(
                        WPoint(align, 0.0), WPoint(-align, 0.0), WPoint(0.0, align), WPoint(0.0, -align), WPoint(align, align),
                    )) {
                        diagonal += WPoint(
                            obstacleSample.x - itemSample.x + delta.x,
                            obstacleSample.y - itemSample.y + delta.y,
                        )
                    }
                }
                val exactBands = occupied.sortedByDescending { it.width * it.height }.take(4)
                // Вдоль наклонных рёбер крупных занятых деталей деталь прикладывается
                // к точкам ребра с обеих сторон.
                for (occupiedPart in exactBands) if (occupiedPart.width * occupiedPart.height >= g.width * g.height * 3.0) for (boundaryIndex in occupiedPart.points.indices) {
                    val oa = occupiedPart.points[boundaryIndex]
                    val ob = occupiedPart.points[(boundaryIndex + 1) % occupiedPart.points.size]
                    val dx = ob.x - oa.x; val dy = ob.y - oa.y
                    val length = hypot(dx, dy)
                    // Axis-aligned edges are skipped; the corner candidates already cover them.
                    if (!(abs(dx) > EPS && abs(dy) > EPS)) continue
                    // Example: a 300 mm edge and a 40 × 80 part give 7.5, rounded up to 8
                    // divisions and 9 sample points.
                    val divisions = (length / max(1.0, min(g.width, g.height))).let { ceil(it).toInt() }.coerceIn(2, 24)
                    for (sample in 0..divisions) for (side in listOf(-1.0, 1.0)) {
                        val nx = side * dy / length; val ny = -side * dx / length
                        // The vertex with the smallest projection on the normal faces the edge, so
                        // shifting it to the sample plus the normal times gap keeps the whole part
                        // on that side.
                        val reference = g.points.minBy { it.x * nx + it.y * ny }
                        val gap = kerf + 1e-5
                        val sampledBoundary = WPoint(
                            oa.x + dx * sample / divisions,
                            oa.y + dy * sample / divisions,
                        )
                        diagonal += WPoint(
                            sampledBoundary.x - reference.x + nx * gap,
                            sampledBoundary.y - reference.y + ny * gap,
                        )
                    }
                }
                // Выбирается свободная позиция, лежащая ниже и левее остальных.
                for (point in (candidates + diagonal).distinct()) {
                    // The top edge's height times sheet width dominates, then x. With a 1000 mm
                    // sheet, a top at 50 and x = 900 scores 50900 and beats a top at 51 with x = 0
                    // at 51000. The tiny width term breaks ties.
                    val score = (point.y + g.height) * s.width + point.x + g.width * 1e-6
                    // Candidates that cannot beat the current best skip the costly collision
                    // checks.
                    if (score >= bestScore) continue
                    val moved = geometry(p, rot, point.x, point.y)
                    if (!within(moved, s)) continue
                    // The kerf is the minimum gap between parts on the sheet.
                    if (occupied.none { conflict(moved, it, kerf) }) {
                        bestScore = score
                        best = CutPlacement(p.id, i, sheet.index, point.x, point.y, rot)
                    }
                }
            }
            return best
        }
        for ((p, i) in items) {
            // Sheets of equal thickness are tried in creation order, and the first sheet with any
            // fit wins, even if a later one would fit lower.
            var placement = sheets.filter { abs(it.thickness - p.t) < EPS }.firstNotNullOfOrNull { find(p, i, it) }
            if (placement == null) {
                // The new sheet's index equals the count of sheets, and its map entry must exist
                // before find, which uses getValue.
                val created = CutSheet(sheets.size, p.t)
                sheetGeometries[created.index] = mutableListOf()
                placement = find(p, i, created)
                if (placement == null) {
                    // A copy that does not fit even an empty sheet is recorded as unplaced; the
                    // index is not consumed, since sheets did not grow.
                    sheetGeometries.remove(created.index)
                    unplaced += p.id to i
                    continue
                }
                sheets += created
            }
            placements += placement
            // Recording the geometry lets later find calls avoid this copy.
            sheetGeometries.getValue(placement.sheet) += geometry(p, placement.rotation, placement.x, placement.y)
        }
        return CutPlan(sheets, placements, unplaced)
    }

    // Каждая ceil(n / 6)-я вершина контура: не более шести точек.
    private fun planSamples(list: List<WPoint>): List<WPoint> {
        val every = ceil(list.size / 6.0).toInt()
        return list.indices.mapNotNull { if (it % every == 0) list[it] else null }
    }

    /**
     * Returns false rather than throwing, checking the same rotation, thickness, sheet-bounds and
     * gap rules as plan.
     */
    fun validMove(project: WorkshopProject, plan: CutPlan, item: CutPlacement): Boolean {
        if (!item.x.isFinite() || !item.y.isFinite() || item.rotation !in listOf(0, 90, 180, 270)) return false
        val p = project.parts.firstOrNull { it.id == item.partId } ?: return false
        val s = plan.sheets.firstOrNull { it.index == item.sheet } ?: return false
        if (!p.shape.flat || item.instance !in 0 until p.qty || !p.rotate && item.rotation != 0
            || !s.thickness.isFinite() || s.thickness <= 0 || abs(s.thickness - p.t) > EPS) return false
        val g = geometry(p, item.rotation, item.x, item.y)
        if (!within(g, project.stock)) return false
        // The moved item is skipped by its part id and instance, so it cannot conflict with its
        // own old position.
        return plan.placements.filter { it.sheet == item.sheet && (it.partId != item.partId || it.instance != item.instance) }.none {
            val part = project.parts.first { candidate -> candidate.id == it.partId }
            conflict(g, geometry(part, it.rotation, it.x, it.y), project.stock.kerf)
        }
    }
}
