/*
 * Checks PipeCatalog.search and CatalogCalculation.calculate. The search tests cover matching by
 * size, by nominal bore, by bare number and by words. The calculation tests cover unit conversion,
 * mass adjustments, and bad input that names the form field at fault.
 */
package com.renlenia.app.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI

class PipeCatalogTest {
    private fun ids(query: String) = PipeCatalog.search(query).map { it.id }

    @Test
    fun searchBySizeDnNumberOrWords() {
        assertEquals(listOf("e108x4"), ids("108×4"))
        assertEquals(listOf("e57x3.5"), ids("Труба 57 x 3,5 мм"))
        // A nominal-bore query returns the three VGP 50 variants.
        assertEquals(listOf("vgp50l", "vgp50o", "vgp50r"), ids("Ду 50"))
        // The bare number 60 finds the same entries as nominal bore 50.
        assertEquals(ids("Ду 50"), ids("60"))
        // A single number also matches outer diameter, giving both 108 mm wall sizes.
        assertEquals(listOf("e108x3.5", "e108x4"), ids("108"))
        assertTrue(PipeCatalog.search("вгп усиленная").all { it.variant == VgpVariant.REINFORCED && it.family == CatalogFamily.VGP })
        assertEquals(9, PipeCatalog.search("вгп усиленная").size)
        assertEquals(listOf("vgp50o"), ids("вгп 60 х 3,5"))
        // A blank query returns the whole catalog in its own order.
        assertEquals(PipeCatalog.entries, PipeCatalog.search(" "))
        assertEquals(emptyList<String>(), ids("108×5"))
    }

    @Test
    fun calculationConvertsUnitsAndAdjustsMass() {
        val form = CatalogForm("e108x4", CatalogUnit.METRES, "10")
        val metres = CatalogCalculation.calculate(form)
        // 10 m × 10.26 kg/m = 102.6 kg. Outer area is π × 0.108 m × 10 m. Inner area uses 108 − 2
        // × 4 = 100 mm.
        assertEquals(102.6, metres.massKg, 1e-9)
        assertEquals(PI * 0.108 * 10, metres.outerAreaM2, 1e-9)
        assertEquals(PI * 0.100 * 10, metres.innerAreaM2, 1e-9)
        // 1 t = 1000 kg, which at 10.26 kg/m gives about 97.47 m.
        assertEquals(1000 / 10.26, CatalogCalculation.calculate(form.copy(unit = CatalogUnit.TONNES, quantity = "1")).lengthM, 1e-9)
        // 3 pieces of 6 m each make 18 m.
        assertEquals(18.0, CatalogCalculation.calculate(form.copy(unit = CatalogUnit.PIECES, quantity = "3", pieceLength = "6")).lengthM, 1e-9)
        // The weld adjustment adds 1%: 102.6 × 1.01 = 103.626 kg.
        assertEquals(103.626, CatalogCalculation.calculate(form.copy(adjustment = MassAdjustment.WELD_10706)).massKg, 1e-9)
        val galvanized = CatalogForm("vgp50o", CatalogUnit.METRES, "100", adjustment = MassAdjustment.GALVANIZED_VGP)
        assertEquals(502.64, CatalogCalculation.calculate(galvanized).massKg, 1e-9)
    }

    @Test
    fun badInputNamesTheField() {
        // Returns "none" when the form is accepted; otherwise returns the field named by the
        // exception.
        fun field(form: CatalogForm) = try {
            CatalogCalculation.calculate(form); "none"
        } catch (e: CatalogInputException) {
            e.field
        }
        assertEquals("pipe", field(CatalogForm()))
        // The galvanized VGP adjustment is refused for the 108×4 pipe and blamed on the adjustment
        // field.
        assertEquals("adjustment", field(CatalogForm("e108x4", quantity = "1", adjustment = MassAdjustment.GALVANIZED_VGP)))
        assertEquals("quantity", field(CatalogForm("e108x4", quantity = "-1")))
        // A piece count of 2,5 is refused. A missing piece length is blamed on that field.
        assertEquals("quantity", field(CatalogForm("e108x4", CatalogUnit.PIECES, "2,5", "6")))
        assertEquals("pieceLength", field(CatalogForm("e108x4", CatalogUnit.PIECES, "2")))
    }
}
