/*
 * Checks BomEngine.calculate for single rows and BomEngine.totals for a whole statement. It uses a
 * hand-built steel pipe with a rate of 4.62 kg per metre and the catalog's concrete mix. calculate
 * turns each row's quantity into metres, paint area and mass bands. totals adds up those results
 * with the cargo packages into net mass, shipping volume, gross mass and warnings.
 */
package com.renlenia.app.bom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BomEngineTest {
    /**
     * The pipe carries a perimeter of 0.17907 m for paint area and a single theoretical rate of
     * 4.62 kg per metre.
     */
    private val pipe = MaterialItem("p", "Труба 57×3,5", "Труба стальная", "Сталь 20", "ГОСТ 10704-91", listOf(Rate(AmountUnit.M, 4.62, "theoretical", "item", true)), perimeter = 0.17907, section = 0.000588)
    private val mix = MaterialCatalogData.localMaterials.first { it.id == MaterialCatalogData.MIX_ID }

    @Test
    fun rowsFromLengthMassAndDensityBandAddUpWithDelivery() {
        // The pipe is entered once by length (10 m) and once by mass (92.4 kg). The mix comes with
        // a density band of 2200 to 2500 kg per cubic metre taken from its snapshot.
        val rows = listOf(
            BomRow("p", 10.0, AmountUnit.M, paint = PaintMode.OUTER, packageId = "A"),
            BomRow("p", 92.4, AmountUnit.KG, packageId = "A"),
            BomRow(mix.id, 2.0, AmountUnit.M3, packageId = "A", densitySnapshot = DensitySnapshot(2200.0, 2500.0, source = "Паспорт смеси", origin = "PASSPORT")),
        )
        val results = rows.map { BomEngine.calculate(if (it.catalogId == "p") pipe else mix, it) }
        // 92.4 kg divided by 4.62 kg/m gives 20 m.
        assertEquals(20.0, results[1].metres!!.low, 1e-9)
        // 10 m times the 0.17907 m perimeter gives 1.7907 square metres of outer paint area.
        assertEquals(1.7907, results[0].paintArea!!.low, 1e-9)
        val total = BomEngine.totals(rows, results, listOf(CargoPackage("A", 2, 1.0, 0.5, 0.4, 10.0)))
        // The low bound is 10 m × 4.62 = 46.2 kg, plus 92.4 kg, plus 2 m³ × 2200 = 4400 kg. The
        // high bound uses 2500, giving 5000 kg for the mix.
        assertEquals(46.2 + 92.4 + 4400.0, total.mass.known!!.low, 1e-6)
        assertEquals(46.2 + 92.4 + 5000.0, total.mass.known!!.high, 1e-6)
        assertTrue(total.mass.complete)
        // Two packages of 1.0 × 0.5 × 0.4 m each make 2 × 0.2 = 0.4 cubic metres.
        assertEquals(0.4, total.shippingM3!!, 1e-9)
        // Gross adds the packaging: 2 packages at 10 kg each add 20 kg to the net low bound.
        assertEquals(46.2 + 92.4 + 4400.0 + 20.0, total.grossKg!!.low, 1e-6)
    }

    @Test
    fun unassignedPackageLeavesDeliveryUndefinedAndMissingMassIsIncomplete() {
        val rows = listOf(BomRow("p", 1.0, AmountUnit.M), BomRow(mix.id, 1.0, AmountUnit.M3))
        // No row names package A and the package mass is null, so nothing can be put down to
        // delivery.
        val total = BomEngine.totals(rows, rows.map { BomEngine.calculate(if (it.catalogId == "p") pipe else mix, it) }, listOf(CargoPackage("A", 1, 1.0, 1.0, 1.0, null)))
        assertNull(total.shippingM3)
        // Only one of the two rows gets a mass, so coverage is 1 and the total is marked
        // incomplete.
        assertEquals(1, total.mass.covered)
        assertTrue(!total.mass.complete && total.warnings.any { it.startsWith("Объём доставки не определён") })
    }
}
