/*
 * Converts a FieldDocument to and from a semicolon-separated text table in which every cell is
 * quoted and each row's first cell names its record type; malformed input fails through require
 * with IllegalArgumentException. encode writes a version header, one META row, one project row
 * tagged with an empty string, each ASSET followed by its PAGE rows, then MARK, CALC, LINK and
 * DRAFT rows. decode parses with BomCsv.table, checks every row's width against its tag, then
 * rebuilds assets from their pages and the remaining records one tag at a time.
 */
package com.renlenia.app.field

import com.renlenia.app.bom.BomCsv

/** Полный переносимый формат карточки. Ошибки формата бросают IllegalArgumentException. */
object FieldCodec {
    /**
     * The limit counts UTF-8 bytes of the encoded text, not characters, so Cyrillic text reaches
     * it sooner.
     */
    const val MAX_BYTES = 2_000_000

    fun encode(doc: FieldDocument): String {
        val rows = mutableListOf(
            listOf("RENLENIA_FIELD", "1"),
            listOf("META", doc.id, doc.title, doc.note, doc.created.toString(), doc.updated.toString()),
            listOf("", doc.rowsCsv, doc.packagesCsv),
        )
        doc.assets.forEach { asset ->
            rows += listOf("ASSET", asset.id, asset.fileKey, asset.name, asset.kind.name)
            // Page numbers are positions in sizes, while scales may have no entry for a page; such
            // a page gets five empty scale cells, so an asset with two pages and a scale only on
            // page 1 writes blanks on page 0.
            asset.sizes.forEachIndexed { page, size ->
                val scale = asset.scales[page]
                rows += listOf(
                    "PAGE", asset.id, page.toString(), size.width.toString(), size.height.toString(),
                    scale?.a?.x?.toString().orEmpty(), scale?.a?.y?.toString().orEmpty(),
                    scale?.b?.x?.toString().orEmpty(), scale?.b?.y?.toString().orEmpty(),
                    scale?.metres?.toString().orEmpty(),
                )
            }
        }
        doc.marks.forEach {
            rows += listOf(
                "MARK", it.id, it.assetId, it.page.toString(), it.kind.name, it.label,
                it.manualMetres?.toString().orEmpty(), if (it.locked) "1" else "0",
                it.points.joinToString("|") { p -> "${p.x},${p.y}" },
            )
        }
        doc.calculations.forEach {
            // Inputs become a two-column table encoded and quoted again inside one cell, which
            // decode parses a second time.
            rows += listOf("CALC", it.id, it.title, it.tool, it.version, it.report, encodeTable(it.inputs.map { a -> listOf(a.key, a.value) }))
        }
        doc.links.forEach { rows += listOf("LINK", it.row.toString(), it.markId, it.value.toString(), it.unit) }
        doc.drafts.forEach { rows += listOf("DRAFT", it.assetId, it.page.toString(), it.mode, it.label, it.value, it.unit, it.editingId.orEmpty(), it.points.joinToString("|") { p -> "${p.x},${p.y}" }) }
        val result = encodeTable(rows)
        // The size is checked only after the whole table is built.
        require(result.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Карточка больше 2 МБ: уменьшите число вложений или расчётов" }
        return result
    }

    fun decode(text: String): FieldDocument {
        val rows = BomCsv.table(text, 15_000)
        require(rows.first() == listOf("RENLENIA_FIELD", "1")) { "Неизвестная версия карточки" }
        // These widths must match the cell counts written by encode; an unknown tag maps to null
        // and never equals a size, so it is rejected too.
        val expectedWidth = mapOf("META" to 6, "" to 3, "ASSET" to 5, "PAGE" to 10, "MARK" to 9, "CALC" to 7, "LINK" to 5, "DRAFT" to 9)
        rows.drop(1).forEach { row ->
            require(row.firstOrNull()?.let(expectedWidth::get) == row.size) { "Повреждённая строка карточки" }
        }
        // single requires exactly one META row and one project row and throws otherwise.
        val meta = rows.single { it.first() == "META" }
        val project = rows.single { it.first() == "" }
        val pages = rows.filter { it.first() == "PAGE" }
        val assets = rows.filter { it.first() == "ASSET" }.map { assetRow ->
            val assetPages = pages.filter { it[1] == assetRow[1] }.sortedBy { it[2].toInt() }
            // After sorting, page numbers must be exactly 0 to n-1: pages 0 and 2 fail against
            // indices [0, 1], as do duplicates.
            require(assetPages.isNotEmpty() && assetPages.map { it[2].toInt() } == assetPages.indices.toList()) { "Нарушен порядок страниц" }
            // Scale cells are all-or-nothing: a partly filled scale fails the inner require.
            val scales = assetPages.filter { page -> page.drop(5).any(String::isNotBlank) }.associate { page ->
                require(page.drop(5).all(String::isNotBlank))
                page[2].toInt() to FieldScale(
                    FieldPoint(page[5].finite(), page[6].finite()),
                    FieldPoint(page[7].finite(), page[8].finite()),
                    page[9].finite(),
                )
            }
            FieldAsset(assetRow[1], assetRow[2], assetRow[3], FieldAssetKind.valueOf(assetRow[4]), assetPages.map { FieldSize(it[3].toInt(), it[4].toInt()) }, scales)
        }
        // Rejects PAGE rows whose asset id matches no ASSET row.
        require(pages.all { page -> assets.any { it.id == page[1] } })
        val marks = rows.filter { it.first() == "MARK" }.map {
            require(it[7] in listOf("0", "1"))
            FieldMark(
                it[1], it[2], it[3].toInt(), FieldMarkKind.valueOf(it[4]),
                it[8].split('|').map { p ->
                    val xy = p.split(',')
                    // A blank points cell splits into one empty string and fails here, so a mark
                    // needs at least one point, whereas a draft with a blank cell gets an empty
                    // list.
                    require(xy.size == 2); FieldPoint(xy[0].finite(), xy[1].finite())
                },
                it[5], it[6].takeIf(String::isNotBlank)?.finite(), it[7] == "1",
            )
        }
        val calculations = rows.filter { it.first() == "CALC" }.map {
            val table = if (it[6].isBlank()) emptyList() else BomCsv.table(it[6])
            // Duplicate keys are rejected because associate would otherwise keep only the last
            // value.
            require(table.all { row -> row.size == 2 } && table.map { r -> r[0] }.distinct().size == table.size)
            FieldCalculation(it[1], it[2], it[3], it[4], table.associate { row -> row[0] to row[1] }, it[5])
        }
        val links = rows.filter { it.first() == "LINK" }.map { FieldLink(it[1].toInt(), it[2], it[3].finite(), it[4]) }
        val drafts = rows.filter { it.first() == "DRAFT" }.map { row ->
            FieldDraft(
                row[1], row[2].toInt(), row[3],
                if (row[8].isBlank()) emptyList() else row[8].split('|').map { p ->
                    val xy = p.split(',')
                    require(xy.size == 2); FieldPoint(xy[0].finite(), xy[1].finite())
                },
                row[4], row[5], row[6], row[7].takeIf(String::isNotBlank),
            )
        }
        // Empty project cells fall back to the FieldRules defaults.
        return FieldDocument(
            meta[1], meta[2], meta[3], meta[4].toLong(), meta[5].toLong(), assets, marks, calculations,
            project[1].ifEmpty { FieldRules.emptyRows }, project[2].ifEmpty { FieldRules.emptyPackages },
            links, drafts,
        )
    }

    /**
     * Quotes inside a cell are doubled, and the table ends with a newline.
     */
    private fun encodeTable(rows: List<List<String>>) = rows.joinToString("\n") { cells ->
        cells.joinToString(";") { "\"${it.replace("\"", "\"\"")}\"" }
    } + "\n"

    // Число должно быть конечным: NaN и бесконечности отклоняются
    private fun String.finite(): Double {
        // A non-numeric string throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        val result = toDouble(); require(result.isFinite()); return result
    }
}
