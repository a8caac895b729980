/*
 * Fields of one catalog release: sequence orders releases, and sha256 names the stored payload
 * file.
 */
package com.renlenia.app.server

data class CatalogRelease(
    val sequence: Long,
    val version: String,
    val sha256: String,
    val size: Int,
    val records: Int,
    val path: String,
    val brand: String,
    val changes: String,
)
