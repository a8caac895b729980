/*
 * One hub list entry; loadHubDocuments sets kind "bom" and updated to the later of edit and open
 * times.
 */
package com.renlenia.app

data class HubDocument(
    val id: String,
    val kind: String,
    val title: String,
    val hint: String,
    val updated: Long,
)
