/*
 * Holds the calculator's inputs as raw text and enum values, and round-trips them through a flat
 * string map. snapshot writes every field plus a fixed version tag, and restore rebuilds a form
 * only from a map carrying that same tag.
 */
package com.renlenia.app.catalog

data class CatalogForm(
    val pipeId: String = "",
    val unit: CatalogUnit = CatalogUnit.METRES,
    val quantity: String = "",
    val pieceLength: String = "",
    val adjustment: MassAdjustment = MassAdjustment.NONE,
) {
    fun snapshot(): Map<String, String> = mapOf(
        "pipeId" to pipeId,
        "unit" to unit.name,
        "quantity" to quantity,
        "pieceLength" to pieceLength,
        "adjustment" to adjustment.name,
        "catalogVersion" to "pipe-catalog-1.0",
    )

    companion object {
        fun restore(values: Map<String, String>): CatalogForm? = try {
            if (values["catalogVersion"] != "pipe-catalog-1.0") null
            else {
                val id = values.getValue("pipeId")
                // Yields null when PipeCatalog.find has no such pipe; a missing key or an unknown
                // enum name throws, and the catches below turn that into null.
                PipeCatalog.find(id)?.let { CatalogForm(id, CatalogUnit.valueOf(values.getValue("unit")), values.getValue("quantity"), values.getValue("pieceLength"), MassAdjustment.valueOf(values.getValue("adjustment"))) }
            }
        } catch (_: IllegalArgumentException) { null } catch (_: NoSuchElementException) { null }
    }
}
