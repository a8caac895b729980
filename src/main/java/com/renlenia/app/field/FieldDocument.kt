/*
 * Immutable field-measurement document whose constructor checks every cross-reference: marks must
 * point at existing assets and pages, links at existing marks and at data rows of the materials
 * CSV with a matching unit, and drafts at existing assets. Because copy() runs init again, the
 * helpers copied, withoutMark and withoutAsset either return a document that passes these checks
 * or throw. The removal helpers also drop the links and drafts that depend on the removed items.
 */
package com.renlenia.app.field

import com.renlenia.app.bom.BomCsv

data class FieldDocument(
    val id: String,
    val title: String,
    val note: String,
    val created: Long,
    val updated: Long,
    val assets: List<FieldAsset> = emptyList(),
    val marks: List<FieldMark> = emptyList(),
    val calculations: List<FieldCalculation> = emptyList(),
    val rowsCsv: String = FieldRules.emptyRows,
    val packagesCsv: String = FieldRules.emptyPackages,
    val links: List<FieldLink> = emptyList(),
    val drafts: List<FieldDraft> = emptyList(),
) {
    init {
        require(FieldRules.validId(id))
        require(title.length in 1..180)
        require(note.length <= 10_000)
        require(created > 0L && updated >= created)
        require(assets.size <= 20)
        require(marks.size <= 500)
        require(calculations.size <= 100)
        require(links.size <= 1_000)
        require(assets.map { it.id }.distinct().size == assets.size)
        require(marks.map { it.id }.distinct().size == marks.size)
        require(calculations.map { it.id }.distinct().size == calculations.size)
        // Two assets may not share a fileKey, even with different ids.
        require(assets.map { it.fileKey }.distinct().size == assets.size)
        val assetIds = assets.associateBy { it.id }
        marks.forEach { mark ->
            val asset = assetIds[mark.assetId] ?: throw IllegalArgumentException("Не найдено вложение замера")
            require(mark.page in asset.sizes.indices)
            if (mark.kind == FieldMarkKind.LENGTH || mark.kind == FieldMarkKind.AREA) {
                // Length and area marks are measured only on PDF pages with a scale set
                require(asset.kind == FieldAssetKind.PDF && asset.scales[mark.page] != null) {
                    "Для замера PDF задайте масштаб страницы"
                }
            }
            // The result is discarded, so this call only matters for any exception it raises while
            // computing the mark's value.
            FieldMath.value(mark, asset)
        }
        // The first table row is the header, so a link's row indexes data rows: row 0 means
        // table[1].
        val table = BomCsv.table(rowsCsv)
        require(table.first() == BomCsv.header)
        require(BomCsv.table(packagesCsv).first() == BomCsv.packageHeader)
        links.forEach { link ->
            require(link.row < table.size - 1 && marks.any { it.id == link.markId }) { "Повреждена связь замера с материалом" }
            val mark = marks.first { it.id == link.markId }
            // Column 3 holds the row's unit. An AREA mark must link to a "м2" row, and any other
            // kind must link to a row with a different unit.
            require((mark.kind == FieldMarkKind.AREA) == (link.unit == "м2") && table[link.row + 1].getOrNull(3) == link.unit) {
                "Единица связанного замера не совпадает с материалом"
            }
        }
        // A material row can be linked to at most one mark.
        require(links.map { it.row }.distinct().size == links.size)
        require(drafts.size <= 20)
        // Each asset holds at most one draft.
        require(drafts.map { it.assetId }.distinct().size == drafts.size)
        drafts.forEach { draft ->
            val asset = requireNotNull(assetIds[draft.assetId])
            require(draft.page in asset.sizes.indices)
            // Non-PDF assets only allow the NOTE and DIMENSION draft modes.
            require(asset.kind == FieldAssetKind.PDF || draft.mode in listOf("NOTE", "DIMENSION"))
            if (draft.editingId != null) require(marks.any { it.id == draft.editingId })
        }
    }

    fun copied(name: String, now: Long) =
        copy(id = FieldRules.id(), title = name.take(180).ifBlank { "Копия замера" }, created = now, updated = now)

    fun withoutMark(id: String) = copy(
        marks = marks.filterNot { it.id == id },
        links = links.filterNot { it.markId == id },
        drafts = drafts.filterNot { it.editingId == id },
    )

    fun withoutAsset(id: String): FieldDocument {
        // The mark ids are collected before filtering, so links to marks on this asset can still
        // be found and removed.
        val removedMarks = marks.filter { it.assetId == id }.map { it.id }.toSet()
        return copy(
            assets = assets.filterNot { it.id == id },
            marks = marks.filterNot { it.assetId == id },
            links = links.filterNot { it.markId in removedMarks },
            drafts = drafts.filterNot { it.assetId == id },
        )
    }
}
