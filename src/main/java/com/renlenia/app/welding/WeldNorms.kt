/*
 * Holds a fixed table of welding labour norms keyed by pipe group, wall thickness and pipe
 * orientation, and resolves one norm from user input. find first maps the diameter onto one of
 * three groups, then looks for an exact group, wall and orientation match; each kind of failure
 * throws CalcError naming the field at fault.
 */
package com.renlenia.app.welding

import com.renlenia.app.calc.CalcError
import com.renlenia.app.calc.Issue
import java.math.BigDecimal

object WeldNorms {
    const val VERSION = "NT34-2024-verified-2026-10-01/v1"
    const val PDF = "https://fgiscs.minstroyrf.ru/api/values/GetFileContent/1344413f-2a3e-4269-a6fd-c808e1501e49"
    /**
     * The 18 rows cover 3 groups × 3 walls × 2 orientations, each combination once, so at most one
     * row can match.
     */
    val rows = listOf(
        row(108, 6, false, "006-20", "0.48", 110), row(108, 8, false, "006-21", "0.64", 110), row(108, 10, false, "006-22", "0.78", 111),
        row(108, 6, true, "006-38", "0.55", 116), row(108, 8, true, "006-39", "0.83", 116), row(108, 10, true, "006-40", "1", 117),
        row(159, 6, false, "007-19", "0.62", 128), row(159, 8, false, "007-20", "0.83", 128), row(159, 10, false, "007-21", "1", 128),
        row(159, 6, true, "007-36", "0.72", 133), row(159, 8, true, "007-37", "1.1", 134), row(159, 10, true, "007-38", "1.4", 134),
        row(219, 6, false, "008-25", "0.79", 147), row(219, 8, false, "008-26", "1", 147), row(219, 10, false, "008-27", "1.1", 147),
        row(219, 6, true, "008-49", "0.91", 155), row(219, 8, true, "008-50", "1.3", 155), row(219, 10, true, "008-51", "1.5", 155)
    )
    /**
     * Hours arrive as strings so toBigDecimal keeps the rates exact; the short code is wrapped
     * into the full code, e.g. "006-20" becomes "Н-34-01-006-20-01".
     */
    private fun row(group: Int, wall: Int, vertical: Boolean, code: String, hours: String, page: Int) =
        WeldNorm(group, wall, vertical, "Н-34-01-$code-01", hours.toBigDecimal(), page)

    fun find(diameter: BigDecimal, wall: Int, vertical: Boolean): WeldNorm {
        // Ranges are inclusive at both ends and leave gaps: 150 maps to group 159, while 130
        // throws.
        val group = when {
            diameter in 108.toBigDecimal()..114.toBigDecimal() -> 108
            diameter in 140.toBigDecimal()..160.toBigDecimal() -> 159
            diameter in 203.toBigDecimal()..219.toBigDecimal() -> 219
            else -> throw CalcError("diameter", Issue.WELD_DIAMETER)
        }
        // Wall must be 6, 8 or 10 to match; any other value throws CalcError for "wall".
        return rows.firstOrNull {
            it.group == group && it.wall == wall && it.verticalPipe == vertical
        } ?: throw CalcError("wall", Issue.WELD_WALL)
    }
}
