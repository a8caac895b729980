/*
 * Reads and writes semicolon-separated CSV for bill-of-materials rows and cargo packages, using
 * Russian column headers. On import, table splits raw text into cells with quoting rules, mapRows
 * keys each data row by trimmed header name, and rows or packages turn those maps into domain
 * objects and check them through BomEngine. On export, exportRows and exportPackages build cell
 * lists under the same headers and pass them to encode. Encode adds a byte-order mark, quotes
 * every cell and appends a signature row, and table strips both again, so exported files read
 * back.
 */
package com.renlenia.app.bom

object BomCsv {
    const val MAX_ROWS = 1_000
    const val MAX_BYTES = 2_000_000
    val header = listOf("Код каталога","Наименование","Количество","Единица","Длина, м","Ширина, м","Окраска","Торцы","Грузовое место","База массы","Плотность подтверждена","Плотность, кг/м3","Плотность максимум, кг/м3","Плотность — верхняя граница","Источник плотности","Основание плотности","Расчёт окраски")
    val packageHeader = listOf("Грузовое место","Количество мест","Длина, м","Ширина, м","Высота, м","Тара одного места, кг")

    // The default limit leaves room for the header row on top of MAX_ROWS data rows.
    fun table(text: String, maxRows: Int = MAX_ROWS + 1): List<List<String>> {
        // The size is measured in encoded bytes, not characters, so Cyrillic text at two bytes per
        // letter reaches the limit at about half as many characters.
        require(text.toByteArray().size <= MAX_BYTES) { "CSV больше 2 МБ" }
        val clean = text.removePrefix("\uFEFF")
        // The delimiter is guessed from the first line: tabs win only if there are more of them than semicolons.
        val semicolons = clean.lineSequence().firstOrNull()?.count { it == ';' } ?: 0
        val tabs = clean.lineSequence().firstOrNull()?.count { it == '\t' } ?: 0
        // Ties go to semicolon, so a first line "a;b\tc" (one of each) or a single-column line
        // with neither uses ';'.
        val delimiter = if (semicolons >= tabs) ';' else '\t'
        val rows = mutableListOf<List<String>>(); var row = mutableListOf<String>(); val cell = StringBuilder()
        // quoted means the scanner is inside a quoted field; closed means a quoted field has just
        // ended, so only spaces may follow before the next delimiter or line end.
        var quoted = false; var closed = false
        require(maxRows in 1..15_000)
        fun finishCell() { row += cell.toString(); cell.setLength(0); closed = false }
        // Blank rows and the signature row written by encode are skipped.
        fun finishRow() { finishCell(); if (row.any(String::isNotBlank) && row != listOf("# Сделано в Меролад")) rows += row; row = mutableListOf(); require(rows.size <= maxRows) { "Превышено допустимое число строк: ${maxRows - 1}" } }
        var i = 0
        while (i < clean.length) {
            val ch = clean[i]
            if (quoted) when {
                // Inside quotes a doubled quote becomes one literal quote and the second one is
                // skipped. Newlines stay in the cell.
                ch == '"' && i + 1 < clean.length && clean[i + 1] == '"' -> { cell.append('"'); i++ }
                ch == '"' -> { quoted = false; closed = true }
                else -> cell.append(ch)
            } else when {
                ch == delimiter -> finishCell()
                // CR LF counts as one line end, and a lone CR or LF also ends the row.
                ch == '\n' || ch == '\r' -> { finishRow(); if (ch == '\r' && i + 1 < clean.length && clean[i + 1] == '\n') i++ }
                // A quote opens a quoted field only at the very start of a cell and not right
                // after a closed one.
                ch == '"' && cell.isEmpty() && !closed -> quoted = true
                // Spaces after a closing quote are ignored: "a" ; is accepted, but "a"x fails.
                closed && ch != ' ' -> throw IllegalArgumentException("Символ после закрывающей кавычки")
                closed -> Unit
                // A bare quote in the middle of an unquoted field, as in ab"c, is rejected rather
                // than kept.
                ch == '"' -> error("Кавычка внутри неэкранированного поля")
                else -> cell.append(ch)
            }
            i++
        }
        require(!quoted) { "Не закрыта кавычка CSV" }
        // A last line without a trailing newline is still kept as a row.
        if (cell.isNotEmpty() || row.isNotEmpty()) finishRow()
        require(rows.isNotEmpty()) { "Пустой CSV" }
        return rows
    }

    // Cells starting with a formula character get a leading apostrophe so spreadsheets treat them as text.
    fun encode(rows: List<List<String>>, signature: Boolean = false): String {
        val safeRows = if (signature) rows + listOf(listOf("# Сделано в Меролад")) else rows
        // With this escaping, -5 is written as "'-5" and a"b as "a""b". The apostrophe is removed
        // again in mapRows.
        return "\uFEFF" + safeRows.joinToString("\r\n") { cells -> cells.joinToString(";") { """"${it.let { v -> if (v.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$v" else v }.replace("\"", "\"\"")}"""" } } + "\r\n"
    }
    fun number(s: String): Double {
        // Spaces and non-breaking spaces are dropped and a comma becomes the decimal point, so "1
        // 234,5" parses to 1234.5.
        val clean = s.trim().replace(" ", "").replace("\u00A0", "").replace(',', '.')
        // Only non-negative values pass: "-1" fails, while ".5", "5." and "1e3" are accepted.
        require(clean.matches(Regex("""[+]?(?:\d+(?:\.\d*)?|\.\d+)(?:[eE][+-]?\d+)?"""))) { "Ожидается число: $s" }
        // Text such as 1e400 matches the pattern but parses to infinity, so it is rejected here.
        return clean.toDouble().also { require(it.isFinite()) { "Число слишком большое" } }
    }

    private fun mapRows(table: List<List<String>>, required: List<String>): List<Map<String, String>> {
        val names = table.first().map { it.trim() }; require(names.distinct().size == names.size) { "Повторяются заголовки" }; require(names.containsAll(required)) { "Нужны колонки: ${required.joinToString()}" }
        // Short rows are padded with empty cells, but a row wider than the header is an error. The
        // apostrophe encode puts before a formula character is dropped again.
        return table.drop(1).map { row -> require(row.size <= names.size) { "Лишние колонки" }; names.mapIndexed { index, name -> name to row.getOrElse(index) { "" }.trim().let { v -> if (v.startsWith("'") && v.drop(1).trimStart().firstOrNull() in listOf('=', '+', '-', '@')) v.drop(1).trim() else v } }.toMap() }
    }

    fun rows(text: String, items: List<MaterialItem>): List<ImportedRow> {
        val catalog = items.associateBy { it.id }
        return mapRows(table(text), listOf("Количество", "Единица")).mapIndexed { index, map ->
            val title = map["Наименование"].orEmpty()
            var recalculated: BomRow? = null
            runCatching {
                val code = map["Код каталога"].orEmpty()
                // Without a code the title must match exactly one catalog item, ignoring case.
                val item = if (code.isBlank()) items.filter { it.title.equals(title, true) }.singleOrNull() ?: error("Выберите позицию: название отсутствует или неоднозначно") else catalog[code] ?: error("Код отсутствует в data-v3")
                val paint = when (map["Окраска"].orEmpty().lowercase()) { "", "нет" -> PaintMode.NONE; "снаружи" -> PaintMode.OUTER; "внутри" -> PaintMode.INNER; "обе" -> PaintMode.BOTH; else -> error("Окраска: нет, снаружи, внутри, обе") }
                // The high density defaults to the low value. Any other density field filled in
                // without a low value is an error.
                val density = map.optional("Плотность, кг/м3"); val densitySnapshot = if (density == null) { if ((listOf("Плотность максимум, кг/м3", "Источник плотности", "Основание плотности").none { !map[it].isNullOrBlank() } && !map.flag("Плотность — верхняя граница"))) null else throw IllegalArgumentException("Укажите нижнее значение плотности") } else DensitySnapshot(density, map.optional("Плотность максимум, кг/м3") ?: density, map.flag("Плотность — верхняя граница"), map["Источник плотности"].orEmpty(), map["Основание плотности"].orEmpty())
                // A blank paint-calculation cell means the calculation is on.
                val row = BomRow(item.id, map.getValue("Количество").let(::number), AmountUnit.parse(map.getValue("Единица")), map.optional("Длина, м"), map.optional("Ширина, м"), paint, map.flag("Торцы"), map["Грузовое место"].orEmpty(), map["База массы"].takeIf { !it.isNullOrBlank() }?.let { AmountUnit.parse(it) }, map.flag("Плотность подтверждена"), title, densitySnapshot, if (map["Расчёт окраски"].isNullOrBlank()) true else map.flag("Расчёт окраски")).also { recalculated = it }
                // The calculation result is not kept. Any exception it throws marks this row as
                // failed.
                BomEngine.calculate(item, row)
            }.fold({ ImportedRow(recalculated, title, null, index + 2) }) {
                ImportedRow(null, title, it.message, index + 2)
            }
        }
    }

    private fun Map<String, String>.optional(name: String) = this[name]?.takeIf(String::isNotBlank)?.let(BomCsv::number)
    /**
     * Flags accept "", 0 or нет as false and 1 or да as true, ignoring case. Any other value
     * throws.
     */
    private fun Map<String, String>.flag(name: String) = when (this[name].orEmpty().lowercase()) { "", "0", "нет" -> false; "1", "да" -> true; else -> error("$name: 0 или 1") }

    fun packages(text: String): List<CargoPackage> {
        // The count must be whole and between 1 and 1,000,000, so "2,0" gives 2 and "2,5" fails.
        // Totals are computed with no rows only to check the packages, and the result is
        // discarded.
        return mapRows(table(text), packageHeader).map { map -> val count = map.getValue("Количество мест").let(BomCsv::number); require(count % 1.0 == 0.0 && count in 1.0..1_000_000.0) { "Количество мест должно быть целым" }; CargoPackage(map.getValue("Грузовое место"), count.toInt(), map.getValue("Длина, м").let(BomCsv::number), map.getValue("Ширина, м").let(BomCsv::number), map.getValue("Высота, м").let(BomCsv::number), map["Тара одного места, кг"]?.takeIf(String::isNotBlank)?.let(BomCsv::number)) }.also { BomEngine.totals(emptyList(), emptyList(), it) }
    }

    fun exportRows(rows: List<BomRow>, items: Map<String, MaterialItem>) = encode(listOf(header) + rows.map { row ->
        val item = items[row.catalogId]; val snapshot = row.densitySnapshot
        // Values use the same words and 1/0 flags that rows reads back. Double.toString output
        // such as 1.0E-5 still matches number's pattern.
        listOf(row.catalogId, MaterialCatalogData.title(item, row), row.quantity.toString(), row.unit.text, row.length?.toString().orEmpty(), row.width?.toString().orEmpty(), when (row.paint) { PaintMode.NONE -> "нет"; PaintMode.OUTER -> "снаружи"; PaintMode.INNER -> "внутри"; PaintMode.BOTH -> "обе" }, if (row.ends) "1" else "0", row.packageId, row.basis?.text.orEmpty(), if (row.confirmedDensity) "1" else "0", snapshot?.low?.toString().orEmpty(), snapshot?.high?.toString().orEmpty(), if (snapshot?.upper == true) "1" else "0", snapshot?.source.orEmpty(), snapshot?.origin.orEmpty(), if (row.paintEnabled) "1" else "0")
    }, true)
    fun exportPackages(p: List<CargoPackage>) = encode(listOf(packageHeader) + p.map { listOf(it.id, it.count.toString(), it.length.toString(), it.width.toString(), it.height.toString(), it.tareKg?.toString().orEmpty()) }, true)
}
