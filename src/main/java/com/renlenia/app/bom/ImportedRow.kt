/*
 * Pairs one import line, possibly without a parsed row, with its raw name and error.
 */
package com.renlenia.app.bom

data class ImportedRow(val row: BomRow?, val rawName: String, val error: String?, val line: Int)
