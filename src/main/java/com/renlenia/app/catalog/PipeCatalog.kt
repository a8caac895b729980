/*
 * Parses a semicolon-separated text table into a list of catalog pipes when the object is first
 * used, and indexes it by id for exact lookup. A search normalizes the query once, then tries in
 * turn a diameter-by-wall size, a DN value, a bare number and finally word matching. The optional
 * family filter applies to every branch.
 */
package com.renlenia.app.catalog

object PipeCatalog {
    const val VERSION = "pipe-catalog-1.0"

    val entries: List<CatalogPipe> = PipeCatalogData.rows
        .lineSequence()
        .filter(String::isNotBlank)
        .map { row ->
            val values = row.trim().split(';')
            // A row with any other number of fields fails this require, which stops initialization
            // of the whole catalog.
            require(values.size == 9)
            // Empty DN and variant fields become null, and only a last field of exactly 1 sets the
            // not-recommended flag.
            CatalogPipe(
                id = values[0],
                family = CatalogFamily.valueOf(values[1]),
                diameterMm = values[2].toDouble(),
                wallMm = values[3].toDouble(),
                kgPerM = values[4].toDouble(),
                dn = values[5].toIntOrNull(),
                variant = values[6].ifBlank { null }?.let(VgpVariant::valueOf),
                sourcePdfPage = values[7].toInt(),
                notRecommendedForNewDesign = values[8] == "1",
            )
        }
        .toList()

    private val byId = entries.associateBy { it.id }

    fun find(id: String): CatalogPipe? = byId[id]

    fun search(query: String, family: CatalogFamily? = null): List<CatalogPipe> {
        // For example, "57х3,5 мм" becomes "57x3.5 мм", which the size pattern splits into 57 and
        // 3.5.
        val normalized = query
            .lowercase()
            .replace(',', '.')
            .replace('х', 'x')
            .replace('×', 'x')
            .replace('ё', 'е')
            .trim()
        val sizeMatch = Regex(
            "(?:труба\\s*)?[ø⌀ф]?\\s*(\\d+(?:\\.\\d+)?)\\s*[x*]\\s*(\\d+(?:\\.\\d+)?)(?:\\s*мм)?",
        ).matchEntire(normalized)
        val dn = Regex("(?:ду|dn)\\s*(\\d+)").matchEntire(normalized)?.groupValues?.get(1)?.toIntOrNull()
        val number = normalized.toDoubleOrNull()
        // An empty query returns every pipe of the family, or the whole catalog when no family is
        // given.
        return entries.filter { pipe ->
            (family == null || pipe.family == family) && normalized.isEmpty() || run {
                val matchesFamily = family == null || pipe.family == family
                matchesFamily && when {
                    sizeMatch != null -> pipe.diameterMm == sizeMatch.groupValues[1].toDouble() &&
                        pipe.wallMm == sizeMatch.groupValues[2].toDouble()
                    dn != null -> pipe.dn == dn
                    number != null -> pipe.diameterMm == number || pipe.dn?.toDouble() == number
                    else -> {
                        val text = "${pipe.title} ${pipe.standard} ${pipe.subtype}"
                            .lowercase().replace(',', '.').replace('х', 'x').replace('×', 'x').replace('ё', 'е')
                        // Every whitespace-separated query word must appear somewhere in the
                        // title, standard or subtype.
                        normalized.split(Regex("\\s+")).all(text::contains)
                    }
                }
            }
        }
    }
}
