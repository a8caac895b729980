/*
 * Kinds of input or result failure that a CalcError reports against a field.
 */
package com.renlenia.app.calc

enum class Issue {
    REQUIRED, NUMBER, POSITIVE, NON_NEGATIVE, INTEGER, WALL, SURFACE, HOURS, RANGE,
    WELD_DIAMETER, WELD_WALL, WELD_SCOPE, METAL_RADIUS, METAL_ENDS,
    GEO_ANGLE, GEO_UNITS, GEO_MITER, INCOME_DAYS, INCOME_MONTH
}
