package com.renlenia.app.bom

import com.renlenia.app.tables.SimpleXlsx
import com.renlenia.app.tables.XlsxCell
import com.renlenia.app.tables.XlsxSheet
import java.io.OutputStream

/** The XLSX form of the report: the same totals, table, notes, sources and delivery as the PDF. */
object BomXlsx {
    fun write(report: BomReport, out: OutputStream) {
        fun text(value: String, style: Int = 0) = XlsxCell(text = value, style = style)
        val rows = mutableListOf<List<XlsxCell>>()
        rows += listOf(text(report.title, 2))
        rows += listOf(text("Меролад · ${report.date}"))
        rows += listOf(text("Масса нетто: ${report.metric(report.total.mass, "кг")}"))
        // Shows "Не выбрана" when paint.required is zero, rather than a zero area.
        rows += listOf(text("Окраска: ${if (report.total.paint.required == 0) "Не выбрана" else report.metric(report.total.paint, "м²")}"))
        rows += listOf(text("Объём материала: ${report.metric(report.total.materialVolume, "м³")}"))
        rows += listOf(text("Объём упаковки: ${report.total.shippingM3?.let(::fmt) ?: "Не определён"} м³; брутто: ${report.total.grossKg?.show() ?: "Не определено"} кг"))
        report.warnings.forEach { rows += listOf(text(it)) }
        // A blank row separates the summary from the table.
        rows += listOf(text(""))
        // The index of the header row. With no warnings it is 7 (six summary rows plus the blank),
        // and frozenRows = 8 keeps everything down to the header in view.
        val header = rows.size
        // Nine columns; each line below and the widths list keep the same count and order.
        rows += listOf("№", "Материал и размер", "Исходное количество", "Масса, кг", "Длина, м", "Окраска, м²", "Объём материала, м³", "Примечания", "Источник").map { text(it, 1) }
        report.lines.forEachIndexed { index, line ->
            rows += listOf(
                text((index + 1).toString(), 3), text(line.name, 5), text(line.amount, 3),
                text(line.result?.kg?.show() ?: "Не определено", 3), text(line.result?.metres?.show() ?: "Не определено", 3),
                text(line.paintText(), 3), text(line.result?.materialVolume?.show() ?: "Не определено", 3),
                text(line.notes.joinToString("\n"), 5), text(line.source.ifBlank { "Не указан" }, 5),
            )
        }
        // The delivery block is written only when packages exist.
        if (report.packages.isNotEmpty()) {
            rows += listOf(text(""))
            rows += listOf(text("Доставка", 2))
            report.packages.forEach { spec ->
                rows += listOf(text("${spec.id}: ${spec.count} мест; ${fmt(spec.length)} × ${fmt(spec.width)} × ${fmt(spec.height)} м; тара одного места: ${spec.tareKg?.let(::fmt) ?: "Не определена"} кг"))
            }
        }
        SimpleXlsx.write(listOf(XlsxSheet(
            name = "Ведомость",
            rows = rows,
            widths = listOf(5.0, 40.0, 16.0, 16.0, 14.0, 14.0, 16.0, 60.0, 40.0),
            frozenRows = header + 1,
        )), out)
    }
}
