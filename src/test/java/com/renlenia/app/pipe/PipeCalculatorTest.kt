/*
 * Checks PipeCalculator's numbers for one 57 × 3.5 mm steel pipe form and how it reports bad
 * input. Each case copies the base form with one change. The issue helper turns the thrown
 * PipeInputException into its field and issue pair, or fails the test when nothing is thrown. The
 * last test writes an older row straight into the history database to show that only the current
 * formula version gives a form back.
 */
package com.renlenia.app.pipe

import android.content.ContentValues
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class PipeCalculatorTest {
    private val form = PipeForm("57", "3,5", "7850", "", "10", "6", "2", PipeMode.LENGTH, outer = true, inner = true)

    /**
     * error() throws IllegalStateException, which is not caught here, so a form that is accepted
     * fails the test.
     */
    private fun issue(form: PipeForm): Pair<PipeField, PipeIssue> =
        try {
            PipeCalculator.calculate(form.input()); error("no failure")
        } catch (e: PipeInputException) {
            e.field to e.issue
        }

    @Test
    fun lengthGivesMassAreasAndPieces() {
        val r = PipeCalculator.calculate(form.input())
        // The ring section is π·t·(D − t): π × 0.0035 × 0.0535 ≈ 0.000588 m², which is also the
        // area of each end face.
        val section = PI * 0.0035 * 0.0535
        assertEquals(section * 7850, r.massPerMeterKg, 1e-9)
        assertEquals(section * 7850 * 10, r.massKg, 1e-9)
        // 57 − 2 × 3.5 = 50 mm.
        assertEquals(50.0, r.innerDiameterMm, 1e-9)
        // The outer and inner surfaces over 10 m, plus two end faces.
        assertEquals(PI * 0.057 * 10 + PI * 0.050 * 10 + 2 * section, r.selectedAreaM2, 1e-9)
        // 10 m cut from 6 m pieces gives one whole piece with 4 m left over; buying two pieces
        // leaves 2 m extra.
        assertEquals(1L, r.wholePieces)
        assertEquals(4.0, r.remainderLengthM, 1e-9)
        assertEquals(2L, r.purchasePieces)
        assertEquals(2.0, r.purchaseExtraLengthM, 1e-9)
    }

    @Test
    fun otherModesReduceToLength() {
        val perMeter = PI * 0.0035 * 0.0535 * 7850
        val kg = form.copy(mode = PipeMode.KILOGRAMS, quantity = (perMeter * 12).toString())
        assertEquals(12.0, PipeCalculator.calculate(kg.input()).lengthM, 1e-9)
        // 2 t is 2000 kg divided by the mass per metre.
        assertEquals(2000.0 / perMeter, PipeCalculator.calculate(form.copy(mode = PipeMode.TONNES, quantity = "2").input()).lengthM, 1e-9)
        val pieces = PipeCalculator.calculate(form.copy(mode = PipeMode.PIECES, quantity = "3").input())
        // 3 pieces of 6 m make 18 m with no remainder.
        assertEquals(18.0, pieces.lengthM, 1e-9)
        assertEquals(3L, pieces.wholePieces)
        assertEquals(0.0, pieces.remainderLengthM, 0.0)
    }

    @Test
    fun invalidInputNamesFieldAndIssue() {
        assertEquals(PipeField.DIAMETER to PipeIssue.REQUIRED, issue(form.copy(diameter = " ")))
        assertEquals(PipeField.WALL to PipeIssue.INVALID_NUMBER, issue(form.copy(wall = "3,5 мм")))
        // 28.5 mm is half of 57, which leaves no bore.
        assertEquals(PipeField.WALL to PipeIssue.WALL_TOO_THICK, issue(form.copy(wall = "28,5")))
        assertEquals(PipeField.DENSITY to PipeIssue.POSITIVE, issue(form.copy(density = "0")))
        assertEquals(PipeField.ENDS to PipeIssue.COUNT_RANGE, issue(form.copy(ends = "1.5")))
        assertEquals(PipeField.QUANTITY to PipeIssue.COUNT_RANGE, issue(form.copy(mode = PipeMode.PIECES, quantity = "2.5")))
        // Three ends for a single piece are too many.
        assertEquals(PipeField.ENDS to PipeIssue.TOO_MANY_ENDS, issue(form.copy(mode = PipeMode.PIECES, quantity = "1", ends = "3")))
        // A zero length still refuses a single end.
        assertEquals(PipeField.ENDS to PipeIssue.TOO_MANY_ENDS, issue(form.copy(quantity = "0", ends = "1")))
    }

    @Test
    fun onlyCurrentFormulaVersionReopens() {
        val store = PipeHistoryStore(ApplicationProvider.getApplicationContext(), "pipe-test.db")
        store.save(form, "current", now = 2)
        // A raw row with an older formula version and a saved_at earlier than the current save.
        store.writableDatabase.insert("pipe_history", null, ContentValues().apply {
            put("saved_at", 1L); put("formula_version", "pipe-0.9")
            put("form_json", org.json.JSONArray(form.snapshot()).toString()); put("report", "old")
        })
        // The row saved at 2 comes first.
        val (current, old) = store.list()
        assertEquals(form, current.form)
        assertEquals("old", old.report)
        // The old row keeps its report but gives no form to reopen.
        assertNull(old.form)
    }
}
