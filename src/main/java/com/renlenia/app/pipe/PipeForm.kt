/*
 * Holds the raw text of the pipe form and converts it to a PipeInput, parsing each field and
 * reporting the first bad one through PipeInputException. It also flattens the form into a
 * ten-string list and rebuilds a form from one; PipeHistoryStore stores that list as JSON.
 */
package com.renlenia.app.pipe

data class PipeForm(
    val diameter: String = "",
    val wall: String = "",
    val density: String = "",
    val densitySource: String = "",
    val quantity: String = "",
    val pieceLength: String = "",
    val ends: String = "0",
    val mode: PipeMode = PipeMode.LENGTH,
    val outer: Boolean = true,
    val inner: Boolean = false,
) {
    fun input(): PipeInput {
        // Ends are parsed and checked as a whole count before the other fields, so a bad ends
        // value is reported first.
        val endCount = number(ends, PipeField.ENDS)
        PipeCalculator.wholeCount(endCount, PipeField.ENDS)
        return PipeInput(
            number(diameter, PipeField.DIAMETER),
            number(wall, PipeField.WALL),
            number(density, PipeField.DENSITY),
            mode,
            number(quantity, PipeField.QUANTITY),
            number(pieceLength, PipeField.PIECE_LENGTH),
            outer,
            inner,
            endCount.toLong(),
            densitySource.trim(),
        )
    }

    /**
     * The order here must match the indices read in restore; the mode is stored by enum name and
     * the flags as "true" or "false".
     */
    fun snapshot(): List<String> = listOf(
        diameter,
        wall,
        density,
        densitySource,
        quantity,
        pieceLength,
        ends,
        mode.name,
        outer.toString(),
        inner.toString(),
    )

    companion object {
        fun restore(values: List<String>): PipeForm {
            require(values.size == 10) { "Unsupported form version" }
            // Exact flag strings are required because toBoolean would not reject other text; an
            // unknown mode name makes valueOf throw IllegalArgumentException.
            require(values[8] in listOf("true", "false") && values[9] in listOf("true", "false"))
            return PipeForm(
                values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                PipeMode.valueOf(values[7]), values[8].toBoolean(), values[9].toBoolean(),
            )
        }

        internal fun number(raw: String, field: PipeField): Double {
            // Commas are accepted as decimal separators, so "2,5" reads as 2.5.
            val normalized = raw.trim().replace(',', '.')
            if (normalized.isEmpty()) throw PipeInputException(field, PipeIssue.REQUIRED)
            // Only plain decimals with an optional sign pass, which rejects exponents, "NaN",
            // "Infinity" and grouping separators; "5." and ".5" are accepted.
            if (!normalized.matches(Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"))) {
                throw PipeInputException(field, PipeIssue.INVALID_NUMBER)
            }
            val parsed = normalized.toDoubleOrNull()
            // A very long digit string can still parse to infinity, which is rejected here.
            if (parsed == null || !parsed.isFinite()) throw PipeInputException(field, PipeIssue.INVALID_NUMBER)
            return parsed
        }
    }
}
