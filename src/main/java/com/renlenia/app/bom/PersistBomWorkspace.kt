/*
 * Saves the BOM twice: first as a personal document that embeds the raw catalog text, then into
 * preferences next to the pinned catalog digest.
 */
package com.renlenia.app.bom

import com.renlenia.app.server.CatalogUpdates
import com.renlenia.app.server.DocumentCodec

suspend fun BomWorkspace.persistBomWorkspace(
    raw: ByteArray,
    docId: String,
    docTitle: String,
    nextRows: List<BomRow>,
    items: Map<String, MaterialItem>,
    nextPackages: List<CargoPackage>
): Boolean {
    // Закрепляет снимок каталога; результат хранится как его хэш.
    val digest = CatalogUpdates(context).pin(raw)
    personal.save(DocumentCodec.base(docId, docTitle, "bom")
        .put("rowsCsv", BomCsv.exportRows(nextRows, items))
        .put("packagesCsv", BomCsv.exportPackages(nextPackages))
        .put("catalogTsv", raw.decodeToString()))
    // commit() writes synchronously, and its Boolean becomes the result, so the outcome of the
    // personal save is not reflected.
    return prefs.edit()
        .putString("catalog_snapshot_sha256", digest)
        .putString("rows", BomCsv.exportRows(nextRows, items))
        .putString("packages", BomCsv.exportPackages(nextPackages))
        .commit()
}
