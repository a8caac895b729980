/*
 * Input error carrying the field key and an Issue; its message reads field:issue.
 */
package com.renlenia.app.calc

class CalcError(
    val field: String,
    val issue: Issue,
) : IllegalArgumentException("$field:$issue")
