/*
 * Validates a placed mark on construction in three steps: shared limits, then per-kind point
 * rules, then that only DIMENSION carries a manual size. Any failed require throws
 * IllegalArgumentException, so a FieldMark that exists has passed all three.
 */
package com.renlenia.app.field

data class FieldMark(
    val id:String, val assetId:String, val page:Int, val kind:FieldMarkKind,
    val points:List<FieldPoint>, val label:String = "", val manualMetres:Double? = null,
    val locked:Boolean = true,
) {
    init {
        require(
            FieldRules.validId(id) && FieldRules.validId(assetId) && page >= 0 &&
                points.size in 1..200 && label.length <= 180,
        )
        when (kind) {
            FieldMarkKind.NOTE -> require(points.size == 1 && label.isNotBlank()) { "Укажите текст заметки" }
            // A DIMENSION needs two distinct points and a positive, finite manual size, for
            // example 2.5.
            FieldMarkKind.DIMENSION -> require(
                points.size == 2 && points[0] != points[1] && manualMetres != null &&
                    manualMetres.isFinite() && manualMetres > 0,
            ) { "Укажите фактический размер" }
            // at least one pair of neighbouring points must differ
            FieldMarkKind.LENGTH -> require(
                points.size >= 2 && points.zipWithNext().any { it.first != it.second },
            ) { "Для длины нужны разные точки" }
            // AREA checks only the point count, so three identical points still pass.
            FieldMarkKind.AREA -> require(points.size >= 3) { "Для площади нужны минимум три точки" }
        }
        // This check runs after the when, so a DIMENSION without a size fails with that branch's
        // message first.
        require(
            kind == FieldMarkKind.DIMENSION || manualMetres == null,
        )
    }
}
