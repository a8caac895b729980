package com.renlenia.app.timesheet

import com.renlenia.app.tables.SimpleXlsx
import com.renlenia.app.tables.XlsxCell
import com.renlenia.app.tables.XlsxSheet
import java.io.OutputStream
import java.math.BigDecimal

/** XLSX-экспорт табеля. Целочисленные часы остаются обычными числами;
 *  нецелые значения сохраняются в исходном виде, без округления. */
object TimesheetXlsx {
    /** Кодирует готовый табель в книгу XLSX и пишет её в [out]. */
    fun write(s: Timesheet, out: OutputStream) {
        TimesheetRules.validate(s)
        // Days occupy columns C onward, so the total column is number days + 2; for 30 days that
        // is column AG.
        val lastCol = SimpleXlsx.column(s.days + 2)
        val rows = mutableListOf<List<XlsxCell>>()
        rows += listOf(text(s.title, 2))
        rows += listOf(text("${TimesheetRules.months[s.month - 1]} ${s.year} · Сделано в Меролад", 0))
        rows += listOf(text("Ручной учёт часов. Пусто — не заполнено; 0 — явно ноль часов. Совпадающие фамилии остаются отдельными сотрудниками.", 0))
        rows += listOf(text("№", 1), text("Фамилия / ФИО", 1)) + (1..s.days).map { text(it.toString(), 1) } + listOf(text("Итого, ч", 1))
        // Rows 1 to 4 are the title, subtitle, note and header, so the first employee is Excel row
        // 5, matching frozenRows = 4.
        var r = 5                               // Excel-строка первого сотрудника.
        for ((i, p) in s.people.withIndex()) {
            rows += listOf(number(BigDecimal(i + 1)), text(p.name, 5)) +
                (1..s.days).map { d ->
                    val value = s.value(p.id, d)
                    // Blank and zero differ: an empty cell means not filled in, so it stays text
                    // instead of becoming 0.
                    if (value.isBlank()) text("", if (TimesheetRules.weekend(s.year, s.month, d)) 4 else 3)
                    else if (value in setOf("В", "ОТ", "Б")) text(value, 4)
                    else number(BigDecimal(value), if (TimesheetRules.weekend(s.year, s.month, d)) 4 else 3)
                } + listOf(number(s.total(p.id), 4, "SUM(C$r:${SimpleXlsx.column(s.days + 1)}$r)"))
            r++
        }
        val firstEmployee = 5
        // With no people the last row comes before the first, giving a range such as C5:C4.
        val lastEmployee = firstEmployee + s.people.size - 1
        rows += listOf(text("", 0), text("Всего часов", 1)) +
            (1..s.days).map { d -> val c = SimpleXlsx.column(d + 1); number(s.dayTotal(d), 4, "SUM($c$firstEmployee:$c$lastEmployee)") } +
            listOf(number(s.people.fold(BigDecimal.ZERO) { acc, p -> acc + s.total(p.id) }, 4, "SUM(${lastCol}$firstEmployee:${lastCol}$lastEmployee)"))
        // The merges stretch the first three text rows across every column up to the total column.
        SimpleXlsx.write(listOf(XlsxSheet(
            name = "Табель",
            rows = rows,
            widths = listOf(5.0, 32.0) + List(s.days) { 6.0 } + listOf(13.0),
            frozenRows = 4,
            frozenColumns = 2,
            merges = listOf("A1:${lastCol}1", "A2:${lastCol}2", "A3:${lastCol}3")
        )), out)
    }

    /** Создаёт текстовую ячейку заданного форматного индекса. */
    private fun text(value: String, format: Int = 0) = XlsxCell(text = value, style = format)

    /** Создаёт числовую ячейку с опциональной формулой и форматным индексом. */
    private fun number(value: BigDecimal, format: Int = 3, formula: String? = null) = XlsxCell(number = value, style = format, formula = formula)
}
