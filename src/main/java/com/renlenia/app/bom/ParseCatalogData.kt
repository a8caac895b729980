/*
 * Decodes raw catalog bytes as UTF-8 text and parses them into material items.
 */
package com.renlenia.app.bom

fun parseCatalogData(raw: ByteArray): List<MaterialItem> = MaterialCatalogData.load(raw.decodeToString())
