/*
 * Checks the bundled tab-separated catalog file and its parser and search. The test reads the
 * asset straight from the source tree, relative to the module folder the tests run from. Parsing
 * must fail on a row with too few columns or a repeated id.
 */
package com.renlenia.app.bom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File

class CatalogFileTest {
    private val text = File("src/main/assets/renlenia/catalog-v3.tsv").readText()

    @Test
    fun bundledCatalogCoversEveryGroupAndSearchesByWordsAndSizes() {
        val items = MaterialCatalogData.load(text)
        // Every material group except the ALL pseudo-group must have at least one item.
        assertEquals(MaterialGroup.entries - MaterialGroup.ALL, items.map(MaterialGroup::of).distinct().sorted())
        // The query uses a Cyrillic "х" and a decimal comma. It must still find exactly one pipe.
        assertEquals(listOf("pipe-10704-57x3.5"), CatalogFile.search(items, "труба 57х3,5").map { it.id })
        assertEquals(4.62, items.first { it.id == "pipe-10704-57x3.5" }.rates.single().value, 0.0)
        assertEquals(Band(650.0, 750.0), items.first { it.id == "plywood-3916-12" }.density)
    }

    @Test
    fun shortLineOrRepeatedIdFails() {
        val line = text.lineSequence().first()
        // Dropping the last tab-separated field leaves the line one column short.
        assertThrows(IllegalArgumentException::class.java) { CatalogFile.parse(line.substringBeforeLast('\t')) }
        // The same line twice repeats its id.
        assertThrows(IllegalArgumentException::class.java) { CatalogFile.parse("$line\n$line") }
    }
}
