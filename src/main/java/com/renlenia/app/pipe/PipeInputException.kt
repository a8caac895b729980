/*
 * Rejects pipe input, reporting the field and issue, joined by a colon in the message.
 */
package com.renlenia.app.pipe

class PipeInputException(
    val field: PipeField,
    val issue: PipeIssue,
) : IllegalArgumentException("$field:$issue")
