/*
 * Groups the sheets, the part placements, and the unplaced entries, each given as a String paired
 * with an Int.
 */
package com.renlenia.app.workshop

data class CutPlan(
    val sheets: List<CutSheet>,
    val placements: List<CutPlacement>,
    val unplaced: List<Pair<String, Int>>
)
