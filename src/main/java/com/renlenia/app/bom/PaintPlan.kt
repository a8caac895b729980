/*
 * Bundles result rows, an updated count, skipped and warning strings, and an area total.
 */
package com.renlenia.app.bom

data class PaintPlan(val rows: List<BomRow>, val updated: Int, val skipped: List<String>, val warnings: List<String>, val area: MetricTotal)
