/*
 * Names the kinds of result that geometry calculations pair with a number.
 */
package com.renlenia.app.geometry

enum class GeoResultKey {
    DIAGONAL,
    AREA,
    PERIMETER,
    RISE,
    PERCENT,
    ANGLE,
    SLOPE_LENGTH,
    RADIUS,
    DIAMETER,
    CIRCUMFERENCE,
    VOLUME,
    LITRES,
    CONVERTED,
    MITER,
}
