/*
 * Validates an attachment when it is built: its id and file key, name length, page sizes and
 * optional per-page scales, throwing IllegalArgumentException on any violation.
 */
package com.renlenia.app.field

data class FieldAsset(val id: String, val fileKey: String, val name: String, val kind: FieldAssetKind,
                      val sizes: List<FieldSize>, val scales: Map<Int, FieldScale> = emptyMap()) {
    init {
        require(FieldRules.validId(id) && FieldRules.validFile(fileKey)) { "Повреждён код вложения" }
        // A photo has exactly one size, while a PDF has up to 500, one per page.
        require(name.length in 1..180 && sizes.size in 1..500 &&
                (kind != FieldAssetKind.PHOTO || sizes.size == 1))
        require(fileKey.endsWith(if (kind == FieldAssetKind.PDF) ".pdf" else ".jpg"))
        require(scales.keys.all { it in sizes.indices } &&
                (kind == FieldAssetKind.PDF || scales.isEmpty())) { "Масштаб доступен для PDF" }
        // The results are discarded, so any exception thrown by FieldMath aborts construction.
        scales.forEach { (page, scale) -> FieldMath.unitsPerMetre(sizes[page], scale) }
    }
}
