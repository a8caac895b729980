/*
 * Turns tab-separated catalog text into MaterialItem records and searches the resulting list.
 * parse maps each non-blank line to one item, with nested rate records and an optional density
 * band, and rejects the whole text if any id repeats. search applies the same normalization to the
 * query and to item fields before matching.
 */
package com.renlenia.app.bom

/**
 * Парсер текстового файла каталога. Битая строка или повтор id → исключение.
 */
object CatalogFile {

    private fun String.numOrNull(): Double? = toDoubleOrNull()

    fun parse(text: String): List<MaterialItem> {
        val items = text.lineSequence().filter { it.isNotBlank() }.map { line ->
            val c = line.split('\t')
            // Each line needs exactly 21 columns, or the whole parse fails with
            // IllegalArgumentException.
            require(c.size == 21) { "Повреждён каталог" }
            // Empty numeric cells become null, and density is set only when columns 14 and 15 are
            // both numbers.
            MaterialItem(
                id = c[0], type = c[1], title = c[2], material = c[3], source = c[4],
                rates = c[5].split(';').filter { it.isNotBlank() }.map { rec ->
                    val t = rec.split(',')
                    // Each semicolon-separated rate needs at least five comma fields, the last
                    // being "1" for true.
                    Rate(AmountUnit.parse(t[0]), t[1].toDouble(), t[2], t[3], t[4] == "1")
                },
                perimeter = c[6].numOrNull(), innerPerimeter = c[7].numOrNull(), section = c[8].numOrNull(),
                cavity = c[9].numOrNull(), thickness = c[10].numOrNull(), fixedLength = c[11].numOrNull(),
                fixedWidth = c[12].numOrNull(), pieceVolume = c[13].numOrNull(),
                density = if (c[14].numOrNull() != null && c[15].numOrNull() != null)
                    Band(c[14].numOrNull()!!, c[15].numOrNull()!!, c[16] == "1") else null,
                flatSheet = c[17] == "1", approximateSurface = c[18] == "1", densityConfirmation = c[19] == "1",
                note = c[20],
            )
        }.toList()
        // Duplicate ids are checked only after every line has parsed.
        require(items.map { it.id }.distinct().size == items.size)
        return items
    }

    /**
     * Поиск по распаршенному каталогу: токен с цифрой ищется по title и id, иначе как подстрока
     * по title/type/material; не больше 60 результатов.
     */
    private fun searchNorm(s: String): String =
        s.lowercase().replace('\u00d7', 'x').replace('\u0445', 'x').replace(',', '.').trim()

    fun search(items: List<MaterialItem>, query: String): List<MaterialItem> {
        // Normalizing first makes "12×3,5" into "12x3.5", matching how titles normalize.
        val toks = Regex("\\s+").split(searchNorm(query), 0).filter { it.isNotEmpty() }
        // Every token must match: digit tokens against title and id, others against title, type
        // and material. An empty query matches the first 60 items.
        return items.filter { m ->
            toks.all { tk ->
                if (tk.any { it.isDigit() }) Regex(Regex.escape(tk)).containsMatchIn(searchNorm("${m.title} ${m.id}"))
                else searchNorm("${m.title} ${m.type} ${m.material}").contains(tk)
            }
        }.take(60)
    }
}
