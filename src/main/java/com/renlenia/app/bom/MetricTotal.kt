/*
 * Holds an optional known band with covered and required counts; complete when the counts match,
 * so zero of zero counts as complete.
 */
package com.renlenia.app.bom

data class MetricTotal(val known: Band?, val covered: Int, val required: Int) {
    val complete: Boolean get() = covered == required
}
