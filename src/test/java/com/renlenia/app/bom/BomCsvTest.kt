/*
 * Checks that BomCsv writes rows and cargo packages to semicolon-separated text and reads them
 * back unchanged. It also checks that bad data rows are reported per line, not thrown. Parsing
 * goes through catalog lookups by id, so the test uses the bundled local materials.
 */
package com.renlenia.app.bom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BomCsvTest {
    /**
     * Rows are resolved against this list on import. An id missing from it shows up as a per-row
     * error.
     */
    private val catalog = MaterialCatalogData.localMaterials

    @Test
    fun rowsAndPackagesSurviveExportAndImport() {
        // The label starts with "-" and the density source with "=". These cells must survive
        // export and import as written, along with the density band and the disabled paint flag.
        val rows = listOf(
            BomRow(MaterialCatalogData.OTHER_ID, 2.5, AmountUnit.M3, packageId = "A", label = "-щебень влажный", densitySnapshot = DensitySnapshot(1500.0, 1650.0, source = "=протокол 12", origin = "PASSPORT")),
            BomRow(MaterialCatalogData.MIX_ID, 3.0, AmountUnit.T, label = "Смесь В25", paintEnabled = false),
        )
        val text = BomCsv.exportRows(rows, catalog.associateBy { it.id })
        assertEquals(rows, BomCsv.rows(text, catalog).map { it.row })
        // The second package has a null mass, which must come back as null and not as zero.
        val packages = listOf(CargoPackage("A", 3, 1.2, 0.8, 0.5, 25.0), CargoPackage("Б", 1, 2.0, 1.0, 1.0, null))
        assertEquals(packages, BomCsv.packages(BomCsv.exportPackages(packages)))
    }

    @Test
    fun badRowsAreReportedByLineAndBrokenCsvFails() {
        val text = "Код каталога;Количество;Единица\n${MaterialCatalogData.OTHER_ID};1;м3\nнет-такого;1;м3\n${MaterialCatalogData.OTHER_ID};-1;м3\n"
        val imported = BomCsv.rows(text, catalog)
        assertEquals(listOf(null, "Код отсутствует в data-v3", "Ожидается число: -1"), imported.map { it.error })
        assertEquals(listOf(2, 3, 4), imported.map { it.line })
        // A quote that is opened and never closed makes the table parser throw instead of
        // returning partial rows.
        assertThrows(IllegalArgumentException::class.java) { BomCsv.table("a;\"b\nc") }
    }
}
