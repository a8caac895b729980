/*
 * Lays out a bill-of-materials report as landscape pages of positioned text and rectangle
 * operations, using a caller-supplied function to measure text width. create moves one vertical
 * cursor down the page: title and totals, warnings, a striped table whose header repeats on each
 * new page, numbered notes and sources, then optional package lines. Any content that would pass
 * the bottom limit opens a new page. wrap splits text so each line fits its column. Footers are
 * added last, because the page count is only known once every page exists.
 */
package com.renlenia.app.bom

object BomPdfLayout {
    const val WIDTH = 842 // A4 landscape, points
    const val HEIGHT = 595

    private const val LEFT = 36f
    /**
     * RIGHT is 806, so the usable width is 770, which matches the sum of the column widths.
     */
    private const val RIGHT = WIDTH - LEFT
    /**
     * 595 - 47 = 548; content ending below this opens a new page, which keeps the footer at 575
     * clear.
     */
    private const val BOTTOM = (HEIGHT - 47).toFloat()

    // number, material/section, amount, mass, length, paint, volume
    private val columns = listOf(24f, 236f, 98f, 100f, 94f, 100f, 118f)

    /**
     * Same order and count as columns: the header and row code index both lists by position, so
     * they must stay aligned.
     */
    private val headings = listOf(
        "№",
        "Материал и размер",
        "Исходное количество",
        "Масса, кг",
        "Длина, м",
        "Окраска, м²",
        "Объём материала, м³"
    )

    private val orange = 0xFFA94C17.toInt()
    private val grey = 0xFF5A5A5A.toInt()

    /**
     * Handles each newline-separated line separately, keeping empty lines as empty entries. From
     * each line it greedily takes the longest prefix that fits, then backs up to the last space in
     * that prefix if there is one.
     */
    fun wrap(
        raw: String,
        size: Float,
        width: Float,
        measure: (String, Float) -> Float
    ): List<String> {
        require(size > 0f && width > 0f)
        val result = mutableListOf<String>()
        for (sourceLine in raw.lineSequence()) {
            var line = sourceLine
            if (line.isEmpty()) result += ""
            while (line.isNotEmpty()) {
                if (measure(line, size) <= width) {
                    result += line; break
                }
                // Binary search for maximum prefix
                var lo = 0
                // The search counts code points rather than chars, so surrogate pairs are never
                // split.
                var hi = line.codePointCount(0, line.length)
                while (lo < hi) {
                    // Rounding mid up guarantees progress: with lo 3 and hi 4, mid is 4, so lo
                    // becomes 4 or hi becomes 3.
                    val mid = (lo + hi + 1) / 2
                    val end = line.offsetByCodePoints(0, mid)
                    if (measure(line.substring(0, end), size) <= width) lo = mid else hi = mid - 1
                }
                // Throws when even one code point is wider than the column; without this check the
                // loop would never advance.
                require(lo > 0) { "Символ не помещается в колонку PDF" }
                val end = line.offsetByCodePoints(0, lo)
                // A space at index 0 is ignored because breaking there would emit an empty line;
                // the break then falls at the end of the fitting prefix.
                val breakAt = line.lastIndexOf(' ', end - 1).let { if (it > 0) it else end }
                result += line.substring(0, breakAt)
                // Leading spaces are dropped so continuation lines do not start indented.
                line = line.substring(breakAt).trimStart()
            }
        }
        return result
    }

    fun create(report: BomReport, measure: (String, Float) -> Float): List<BomPdfPage> {
        val pages = mutableListOf<MutableList<BomPdfOp>>()
        var current = mutableListOf<BomPdfOp>()
        // top margin of every page
        var y = 36f
        // Insertion order numbers notes and sources by first appearance, and the closing lists
        // print in the same order.
        val noteNumbers = linkedMapOf<String, Int>()
        val sourceNumbers = linkedMapOf<String, Int>()

        // The page list holds the same list object as current, so operations added later still
        // land on that page.
        fun start() {
            current = mutableListOf()
            pages += current
            y = 36f
        }

        fun text(value: String, x: Float, baseline: Float, size: Float, color: Int = 0xFF202020.toInt()) {
            current += BomPdfText(value, x, baseline, size, color)
        }

        fun rect(x: Float, top: Float, width: Float, height: Float, color: Int) {
            current += BomPdfRect(x, top, width, height, color)
        }

        fun paragraph(value: String, size: Float = 10f, color: Int = 0xFF202020.toInt()) {
            // Each line advances y by size + 6. A line that would end below BOTTOM moves to a new
            // page, so long paragraphs can split across pages.
            wrap(value, size, RIGHT - LEFT, measure).forEach { line ->
                if (y + size + 6f > BOTTOM) start()
                text(line, LEFT, y + size, size, color)
                y += size + 6f
            }
        }

        fun tableHeader() {
            val wrapped = headings.mapIndexed { index, value ->
                wrap(value, 9f, columns[index] - 10f, measure)
            }
            // The tallest wrapped heading sets the height: 3 lines give 3*12 + 12 = 48, which is
            // above the 32 minimum.
            val height = maxOf(32f, wrapped.maxOf { it.size } * 12f + 12f)
            rect(LEFT, y, RIGHT - LEFT, height, orange)
            var x = LEFT
            wrapped.forEachIndexed { index, lines ->
                lines.forEachIndexed { lineIndex, line ->
                    text(line, x + 5f, y + 14f + lineIndex * 12f, 9f, 0xFFFFFFFF.toInt())
                }
                x += columns[index]
            }
            y += height
        }

        // Numbers are assigned before the table is drawn, so row labels match the closing lists;
        // repeated notes and blank sources share one number.
        report.lines.forEach { line ->
            line.notes.forEach { noteNumbers.getOrPut(it) { noteNumbers.size + 1 } }
            sourceNumbers.getOrPut(line.source.ifBlank { "Не указан" }) { sourceNumbers.size + 1 }
        }

        start()
        paragraph(report.title, 18f)
        paragraph("Меролад · ${report.date}", 9f, grey)
        y += 5f
        paragraph("Масса нетто: ${report.metric(report.total.mass, "кг")}", 11f)
        paragraph("Окраска: ${if (report.total.paint.required == 0) "Не выбрана" else report.metric(report.total.paint, "м²")}")
        paragraph("Объём материала: ${report.metric(report.total.materialVolume, "м³")}")
        paragraph(
            "Объём упаковки: ${report.total.shippingM3?.let(::fmt) ?: "Не определён"} м³; " +
                "брутто: ${report.total.grossKg?.show() ?: "Не определено"} кг",
            9f,
            grey
        )
        report.warnings.forEach { paragraph(it, 9f, orange) }
        y += 10f
        // Starts a fresh page when less than 90 points remain, so the header is not stranded
        // without rows.
        if (y > BOTTOM - 90f) start()
        tableHeader()

        report.lines.forEachIndexed { index, item ->
            val notes = item.notes.joinToString(", ") { noteNumbers.getValue(it).toString() }
            val source = sourceNumbers.getValue(item.source.ifBlank { "Не указан" })
            val values = listOf(
                (index + 1).toString(),
                "${item.name}\nПрим. $notes; ист. $source",
                item.amount,
                item.result?.kg?.show() ?: "Не определено",
                item.result?.metres?.show() ?: "Не определено",
                item.paintText(),
                item.result?.materialVolume?.show() ?: "Не определено"
            )
            val wrapped = values.mapIndexed { columnIndex, value ->
                wrap(value, 9f, columns[columnIndex] - 10f, measure)
            }
            val height = maxOf(32f, wrapped.maxOf { it.size } * 12f + 14f)
            // A fresh page has 512 points below the top margin, and the repeated header takes at
            // least 32 of them; this bound keeps one row from overflowing a new page.
            require(height < 448f) { "Слишком длинное название позиции для таблицы PDF" }
            // Breaking before drawing keeps each row whole and repeats the header on the new page.
            if (y + height > BOTTOM) {
                start()
                tableHeader()
            }
            // Only even indexes get a grey fill, which produces alternating stripes.
            if (index % 2 == 0) rect(LEFT, y, RIGHT - LEFT, height, 0xFFF3F3F3.toInt())
            var x = LEFT
            wrapped.forEachIndexed { columnIndex, lines ->
                lines.forEachIndexed { lineIndex, value ->
                    text(value, x + 5f, y + 15f + lineIndex * 12f, 9f)
                }
                x += columns[columnIndex]
            }
            // A 0.5-point separator line drawn along the row's bottom edge.
            rect(LEFT, y + height - .5f, RIGHT - LEFT, .5f, 0xFFD9D9D9.toInt())
            y += height
        }

        y += 18f
        // Keeps a section heading from being left alone at the foot of a page.
        if (y > BOTTOM - 60f) start()
        paragraph("Параметры и примечания", 14f)
        paragraph(
            "Прим. в таблице — номера пояснений ниже; ист. — номера источников. Одинаковые пояснения приведены один раз.",
            9f,
            grey
        )
        noteNumbers.forEach { (note, number) -> paragraph("$number. $note", 9f) }
        y += 12f
        if (y > BOTTOM - 60f) start()
        paragraph("Источники", 14f)
        sourceNumbers.forEach { (source, number) -> paragraph("$number. $source", 9f, grey) }
        paragraph(
            "Расчёты сохранены на момент выгрузки. Неизвестные значения не включены в известную часть итогов.",
            9f,
            grey
        )

        if (report.packages.isNotEmpty()) {
            y += 12f
            if (y > BOTTOM - 60f) start()
            paragraph("Доставка", 14f)
            paragraph(
                "Объём упаковки — габаритный объём грузовых мест. Это отдельный показатель от объёма материала.",
                9f,
                grey
            )
            report.packages.forEach { spec ->
                paragraph(
                    "${spec.id}: ${spec.count} мест; ${fmt(spec.length)} × ${fmt(spec.width)} × ${fmt(spec.height)} м; " +
                        "тара одного места: ${spec.tareKg?.let(::fmt) ?: "Не определена"} кг"
                )
            }
        }

        // The footer sits at 575, below BOTTOM, so it never overlaps content; its index/total
        // label needs the final page count.
        return pages.mapIndexed { index, operations ->
            BomPdfPage(operations + BomPdfText(
                "Сделано в Меролад · ${index + 1}/${pages.size}", LEFT, HEIGHT - 20f, 8f, grey))
        }
    }
}
