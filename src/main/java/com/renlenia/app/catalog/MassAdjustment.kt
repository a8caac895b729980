/*
 * Lists the optional corrections to the tabulated mass as multipliers; for example, 1.03 adds 3%.
 */
package com.renlenia.app.catalog

enum class MassAdjustment(val multiplier: Double, val label: String) {
    NONE(1.0, "Табличная масса без покрытия и добавки за усиление шва"),
    WELD_10706(1.01, "ГОСТ 10706: +1% за усиление шва"),
    GALVANIZED_VGP(1.03, "Оцинкованная ВГП: +3% к массе"),
}
