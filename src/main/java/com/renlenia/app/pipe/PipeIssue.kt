/*
 * Enumerates the reasons a pipe input field can be rejected.
 */
package com.renlenia.app.pipe

enum class PipeIssue {
    REQUIRED,
    INVALID_NUMBER,
    POSITIVE,
    NON_NEGATIVE,
    WALL_TOO_THICK,
    COUNT_RANGE,
    TOO_MANY_ENDS,
    NUMERIC_RANGE,
}
