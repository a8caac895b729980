/*
 * Checks FieldMath's page-to-metre conversion on a 1000 px page with a scale where 100 px equals
 * one metre. It also checks that a material link compares its stored quantity against the mark as
 * measured under the page's current scale.
 */
package com.renlenia.app.field

import com.renlenia.app.bom.BomCsv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FieldMathTest {
    private val page = FieldSize(1000, 1000)
    // 100 px of a 1000 px page is one metre
    private val scale = FieldScale(FieldPoint(0.0, 0.0), FieldPoint(0.1, 0.0), 1.0)
    private fun p(x: Double, y: Double) = FieldPoint(x, y)

    @Test
    fun lengthAndAreaFollowThePageScaleAndCrossedContoursAreRefused() {
        // (0.3, 0.4) on the page is 300 × 400 px, a 500 px hypotenuse, so 5 m.
        assertEquals(5.0, FieldMath.length(listOf(p(0.0, 0.0), p(0.3, 0.4)), page, scale), 1e-9)
        // A half-page square is 500 px, or 5 m, on each side, so 25 m².
        assertEquals(25.0, FieldMath.area(listOf(p(0.0, 0.0), p(0.5, 0.0), p(0.5, 0.5), p(0.0, 0.5)), page, scale), 1e-9)
        // The same four corners, but this vertex order makes two edges cross.
        assertThrows(IllegalArgumentException::class.java) { FieldMath.area(listOf(p(0.0, 0.0), p(0.5, 0.5), p(0.5, 0.0), p(0.0, 0.5)), page, scale) }
    }

    @Test
    fun materialLinkGoesStaleWhenThePageScaleChanges() {
        val asset = FieldAsset(FieldRules.id(), FieldRules.id() + ".pdf", "План", FieldAssetKind.PDF, listOf(page), mapOf(0 to scale))
        val mark = FieldMark(FieldRules.id(), asset.id, 0, FieldMarkKind.LENGTH, listOf(p(0.0, 0.0), p(0.3, 0.4)))
        val rows = BomCsv.encode(listOf(BomCsv.header, listOf("pipe", "Труба", "5", "м") + List(BomCsv.header.size - 4) { "" }))
        val doc = FieldRules.newDocument("Рама").copy(assets = listOf(asset), marks = listOf(mark), rowsCsv = rows, links = listOf(FieldLink(0, mark.id, 5.0, "м")))
        assertFalse(FieldMath.stale(doc, doc.links[0]))
        // The reference now reads 2 m per 100 px, so the mark measures 10 m against the 5.0 stored
        // in the link.
        val rescaled = doc.copy(assets = listOf(asset.copy(scales = mapOf(0 to scale.copy(metres = 2.0)))))
        assertTrue(FieldMath.stale(rescaled, doc.links[0]))
    }
}
