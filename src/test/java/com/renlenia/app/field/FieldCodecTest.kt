/*
 * Checks that FieldCodec.encode and decode round-trip a full field document. The document holds an
 * asset with page sizes and a scale, marks, a calculation and a draft. The values include
 * semicolons, quotes, a newline and empty strings, so quoting and escaping are tested too.
 * Changing a version value in the encoded text must make decoding throw.
 */
package com.renlenia.app.field

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FieldCodecTest {
    @Test
    fun cardSurvivesEncodeDecodeAndUnknownVersionIsRefused() {
        // Two pages with swapped sizes, and a scale set only on page 1, check per-page data.
        val asset = FieldAsset(FieldRules.id(), FieldRules.id() + ".pdf", "План; \"этаж\"", FieldAssetKind.PDF,
            listOf(FieldSize(600, 800), FieldSize(800, 600)), mapOf(1 to FieldScale(FieldPoint(0.1, 0.1), FieldPoint(0.6, 0.1), 3.5)))
        val mark = FieldMark(FieldRules.id(), asset.id, 1, FieldMarkKind.AREA, listOf(FieldPoint(0.1, 0.1), FieldPoint(0.4, 0.1), FieldPoint(0.4, 0.3)), "пол")
        val note = FieldMark(FieldRules.id(), asset.id, 0, FieldMarkKind.NOTE, listOf(FieldPoint(0.5, 0.5)), "строка 1\nстрока 2", locked = false)
        val doc = FieldRules.newDocument("Рама").copy(
            note = "Заметка; с \"кавычками\"", assets = listOf(asset), marks = listOf(mark, note),
            calculations = listOf(FieldCalculation(FieldRules.id(), "Уклон", "geometry", "1", mapOf("a" to "1;2", "b" to ""), "Итог")),
            drafts = listOf(FieldDraft(asset.id, 0, "DIMENSION", listOf(FieldPoint(0.2, 0.2)), "", "250", "см")),
        )
        assertEquals(doc, FieldCodec.decode(FieldCodec.encode(doc)))
        // Turns the first quoted "1" in the encoded text into "2" and expects decode to refuse the
        // result.
        assertThrows(IllegalArgumentException::class.java) { FieldCodec.decode(FieldCodec.encode(doc).replaceFirst("\"1\"", "\"2\"")) }
    }
}
