/*
 * Builds a bill-of-materials report by matching each row to its catalog item by id and calculating
 * each row on its own, so a failing row records an error and does not stop the report. Totals are
 * then computed, and warnings combine the engine's notes with flags for incomplete totals. metric
 * formats a total together with how many rows it covers.
 */
package com.renlenia.app.bom

import java.text.DateFormat
import java.util.Date

data class BomReport(
    val title: String,
    val created: Long,
    val lines: List<BomReportLine>,
    val packages: List<CargoPackage>,
    val total: BomTotal,
    val warnings: List<String>
) {
    /**
     * Formatted on each access, using the default locale and time zone.
     */
    val date: String get() = DateFormat.getDateTimeInstance().format(Date(created))

    /**
     * For example, a known band of 5–7 in an incomplete total covering 3 of 4 rows, with unit кг,
     * gives "5–7 кг · 3/4 позиций · НЕПОЛНЫЙ ИТОГ".
     */
    fun metric(value: MetricTotal, unit: String): String {
        val known = value.known?.show() ?: "Не определено"
        val qualifier = if (value.complete) "" else " · НЕПОЛНЫЙ ИТОГ"
        return "$known $unit · ${value.covered}/${value.required} позиций$qualifier"
    }

    companion object {
        fun create(
            title: String,
            rows: List<BomRow>,
            catalog: List<MaterialItem>,
            packages: List<CargoPackage> = emptyList(),
            created: Long = System.currentTimeMillis()
        ): BomReport {
            // Throws IllegalArgumentException for an empty list or for more than 1000 rows.
            require(rows.isNotEmpty() && rows.size <= 1000) { "Для отчёта — от 1 до 1000 позиций" }
            // If catalog ids repeat, the last item with that id wins.
            val byId = catalog.associateBy { it.id }
            val reportLines = rows.map { row ->
                val item = byId[row.catalogId]
                // A missing item or an engine exception gives a null result, and its message is
                // stored as the line's error.
                val calculated = runCatching {
                    requireNotNull(item) { "Позиция отсутствует в каталоге" }
                    BomEngine.calculate(item, row)
                }
                BomReportLine(row, item, calculated.getOrNull(), calculated.exceptionOrNull()?.message)
            }
            // If delivery cannot be calculated, totals are computed without packages.
            val totalResult = runCatching { BomEngine.totals(rows, reportLines.map { it.result }, packages) }
            val total = totalResult
                .getOrElse { BomEngine.totals(rows, reportLines.map { it.result }, emptyList()) }
            val warnings = buildList {
                addAll(total.warnings)
                if (!total.mass.complete) add("НЕПОЛНЫЙ ИТОГ МАССЫ: учтены только позиции с известной массой.")
                if (total.paint.required > 0 && !total.paint.complete) add("НЕПОЛНЫЙ ИТОГ ОКРАСКИ.")
                if (!total.materialVolume.complete) add("НЕПОЛНЫЙ ИТОГ ОБЪЁМА МАТЕРИАЛА.")
                totalResult.exceptionOrNull()?.let { add("Доставка не рассчитана: ${it.message}") }
                if (reportLines.any { it.error != null }) add("В ведомости есть ошибки расчёта; они указаны у позиций.")
            }.distinct()
            return BomReport(
                title.trim().take(180).ifBlank { "Ведомость материалов" },
                created, reportLines, packages.toList(), total, warnings
            )
        }
    }
}
