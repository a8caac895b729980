/*
 * Applies paint settings across all rows and returns a new list of rows. setPainting switches
 * painting on or off, picking a mode from the row or its catalog item. paint applies a preset to
 * each row and tries each candidate with BomEngine.calculate. A failing row is kept unchanged and
 * an error is recorded. It then totals the paint area over the final rows.
 */
package com.renlenia.app.bom

object BomOperations {
    fun setPainting(rows: List<BomRow>, items: Map<String, MaterialItem>, enabled: Boolean) = rows.map { row ->
        if (!enabled) row.copy(paintEnabled = false) else {
            // The row's own mode wins; otherwise the item's first non-NONE mode is used, e.g. a
            // row at NONE with item modes [NONE, OUTER] gets OUTER.
            val mode = row.paint.takeIf { it != PaintMode.NONE } ?: items[row.catalogId]?.let { item ->
                BomUiModel.paintModes(item).firstOrNull { it != PaintMode.NONE }
            } ?: PaintMode.NONE
            // Rows with no usable mode stay disabled even when enabled is true.
            row.copy(paint = mode, paintEnabled = mode != PaintMode.NONE)
        }
    }

    fun paint(rows: List<BomRow>, items: Map<String, MaterialItem>, preset: PaintPreset, ends: Boolean): PaintPlan {
        var changed = 0; val errors = mutableListOf<String>(); val warnings = mutableListOf<String>()
        val next = rows.map { row ->
            val item = items[row.catalogId]; val title = MaterialCatalogData.title(item, row)
            if (item == null) { errors += "$title: нет карточки материала"; return@map row }
            val modes = BomUiModel.paintModes(item)
            val preferred = when (preset) {
                PaintPreset.NONE -> PaintMode.NONE
                PaintPreset.OUTER -> PaintMode.OUTER
                PaintPreset.AVAILABLE -> if (modes.contains(PaintMode.BOTH)) PaintMode.BOTH else PaintMode.OUTER
            }
            if (!modes.contains(preferred)) { errors += "$title: нет геометрии поверхности"; return@map row }
            // End faces count only for piece rows whose item has a section or is a flat sheet.
            val canEnds = row.unit == AmountUnit.PC && (item.section != null || item.flatSheet)
            val candidate = if (preset == PaintPreset.NONE) row.copy(paintEnabled = false)
            else row.copy(paint = preferred, ends = ends && canEnds, paintEnabled = true)
            val outcome = runCatching { BomEngine.calculate(item, candidate) }
            val result = outcome.getOrNull()
            // A painting preset also fails when the calculation succeeds but gives no paint area.
            if (outcome.isFailure || (preferred != PaintMode.NONE && result?.paintArea == null)) {
                errors += "$title: " + (outcome.exceptionOrNull()?.message
                    ?: "не хватает количества, длины или применимой обратной массы"); return@map row
            }
            // Rows switched off by the NONE preset count as changed too.
            changed++
            if (preferred != PaintMode.NONE && ends && !canEnds) warnings += "$title: торцы не добавлены, нужны фактические целые штуки"
            if (preferred != PaintMode.NONE && item.approximateSurface) warnings += "$title: поверхность оценена по идеализированному сечению"
            candidate
        }
        // Every final row is calculated again, changed or not, and a failure gives null instead of
        // aborting the totals.
        val areas = next.map { row -> items[row.catalogId]?.let { runCatching { BomEngine.calculate(it, row) }.getOrNull() } }
        return PaintPlan(next, changed, errors, warnings, BomEngine.totals(next, areas, emptyList()).paint)
    }
}
