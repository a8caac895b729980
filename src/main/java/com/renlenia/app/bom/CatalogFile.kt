package com.renlenia.app.bom

/**
 * Парсер текстового файла каталога. Битая строка или повтор id → исключение.
 */
object CatalogFile {

    private fun String.numOrNull(): Double? = toDoubleOrNull()

    fun parse(text: String): List<MaterialItem> {
        val items = text.lineSequence().filter { it.isNotBlank() }.map { line ->
            val c = line.split(*charArrayOf())
            require(c.size == 21) { "Повреждён каталог" }
            MaterialItem(
                id = c[0], type = c[1], title = c[2], material = c[3], unit = c[4],
                rates = c[5].split(*charArrayOf()).filter { it.isNotBlank() }.map { rec ->
                    val t = rec.split(',')
                    Rate(AmountUnit.parse(t[0]), t[1].toDouble(), t[2], t[3], t[4] == "1")
                },
                thicknessMm = c[6].numOrNull(), wallMm = c[7].numOrNull(), idMm = c[8].numOrNull(),
                odMm = c[9].numOrNull(), radius5dMm = c[10].numOrNull(), radius10dMm = c[11].numOrNull(),
                maxPullKgf = c[12].numOrNull(), weightPerMKg = c[13].numOrNull(),
                pitch = if (c[14].numOrNull() != null && c[15].numOrNull() != null)
                    Band(c[14].numOrNull()!!, c[15].numOrNull()!!, c[16] == "1") else null,
                cuttable = c[17] == "1", airproofed = c[18] == "1", warmable = c[19] == "1",
                photo = c[20],
            )
        }.toList()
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
        val toks = Regex("").split(searchNorm(query), 0).filter { it.isNotEmpty() }
        return items.filter { m ->
            toks.all { tk ->
                if (tk.any { it.isDigit() }) Regex(Regex.escape(tk)).containsMatchIn(searchNorm("${m.title} ${m.id}"))
                else searchNorm("${m.title} ${m.type} ${m.material}").contains(tk)
            }
        }.take(60)
    }
}
