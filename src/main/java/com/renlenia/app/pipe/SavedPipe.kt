/*
 * Holds one saved pipe calculation, its report text and nullable form.
 */
package com.renlenia.app.pipe

data class SavedPipe(
    val id: Long,
    val savedAt: Long,
    val formulaVersion: String,
    val form: PipeForm?,
    val report: String,
)
