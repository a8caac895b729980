/*
 * Turns one bill-of-materials row, with its catalog item, calculation result and error message,
 * into display text for a report: name, amount, source and a list of notes. Every value is
 * recomputed from the row and result on each access. A line with no result still yields text,
 * built from the row and item alone.
 */
package com.renlenia.app.bom

data class BomReportLine(
    val row: BomRow,
    val item: MaterialItem?,
    val result: RowResult?,
    val error: String?
) {
    val name: String get() = MaterialCatalogData.title(item, row)
    val amount: String get() = "${fmt(row.quantity)} ${displayUnit(row.unit)}"
    /**
     * Prefers the result's source. Without a result, it joins the item and density snapshot
     * sources one per line, dropping nulls and duplicates.
     */
    val source: String
        get() = result?.source ?: listOfNotNull(item?.source, row.densitySnapshot?.source)
            .distinct()
            .joinToString("\n")

    val notes: List<String>
        get() {
            val output = mutableListOf<String>()
            if (error != null) output += "Ошибка расчёта: $error"
            row.length?.let { output += "Длина одной заготовки: ${fmt(it)} м" }
            row.width?.let { output += "Ширина: ${fmt(it)} м" }
            row.basis?.let { output += "База массы: ${displayUnit(it)}" }
            // The density description appears only when there is no result. If reading it throws,
            // nothing is added.
            if (result == null && row.densitySnapshot != null) {
                runCatching { row.densitySnapshot?.description }.getOrNull()?.let(output::add)
            }
            if (row.paintingRequested) output += "Поверхности: ${row.paint.text}${if (row.ends) "; с торцами" else "; без торцов"}"
            else output += "Расчёт окраски выключен"
            // This checks only the paint mode, not paintEnabled, so this note can appear even when
            // painting is switched off.
            if (row.unit == AmountUnit.M2 && item != null && !item.flatSheet && row.paint != PaintMode.NONE) {
                output += "Поверхность для перевода из м²: ${row.paint.text}; без торцов"
            }
            result?.massQuality?.takeIf(String::isNotBlank)?.let(output::add)
            result?.notes?.let(output::addAll)
            if (result?.kg == null) output += "Масса не определена"
            if (row.paintingRequested && result?.paintArea == null) output += "Площадь окраски не определена"
            if (item?.approximateSurface == true && row.paintingRequested && result?.paintArea != null) {
                output += "Площадь поверхности — оценка идеализированного сечения."
            }
            result?.pieces?.let {
                val label = if (row.unit == AmountUnit.PC) "Количество" else "Эквивалент"
                output += "$label: ${it.show()} шт"
            }
            result?.capacity?.let { output += "Внутренняя вместимость: ${(it * 1000.0).show()} л" }
            if (row.packageId.isNotBlank()) output += "Грузовое место: ${row.packageId}"
            // Removes repeated lines, such as a result note that matches a fixed note above.
            return output.distinct()
        }

    /**
     * Checks run in order: disabled wins over mode NONE, which wins over an available area.
     */
    fun paintText(): String = when {
        !row.paintEnabled -> "Выключена"
        row.paint == PaintMode.NONE -> "Не выбрана"
        result?.paintArea != null -> result.paintArea.show()
        else -> "Не определено"
    }
}
