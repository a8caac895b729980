/*
 * Lists part outlines, each with a display label; flat is true unless an entry overrides it.
 */
package com.renlenia.app.workshop

/** Контур детали. flat — плоская деталь. */
enum class PartShape(val label: String, val flat: Boolean = true) {
    PLATE("Пластина"),
    TRIANGLE("Треугольник"),
    TRAPEZOID("Трапеция"),
    DISC("Круг"),
    POLYGON("Свой контур"),
    /**
     * Only ANGLE, TUBE and CABLE set flat to false.
     */
    ANGLE("Уголок", flat = false),
    TUBE("Профильная труба", flat = false),
    CABLE("Трос", flat = false)
}
