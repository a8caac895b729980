/*
 * Decodes document bytes as UTF-8 and loads them as catalog items.
 */
package com.renlenia.app.bom

fun parseDocumentData(raw: ByteArray): List<MaterialItem> = MaterialCatalogData.load(raw.decodeToString())
