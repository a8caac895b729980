/*
 * Turns numbers into Russian-style text, with comma decimals and trailing zeros dropped, and
 * builds display strings for bands, units and masses.
 */
package com.renlenia.app.bom

import java.util.Locale

/**
 * Nonzero values below 0.001 (negatives included) or at least 1e12 use six significant digits; all
 * others get three decimals that are then trimmed, so 2.5 becomes "2,5" and 3.0 becomes "3".
 */
fun fmt(v: Double): String =
    if (v != 0.0 && (v < 0.001 || v >= 1e12)) {
        String.format(Locale.forLanguageTag("ru"), "%.6g", v)
    } else {
        String.format(Locale.forLanguageTag("ru"), "%,.3f", v).trimEnd('0').trimEnd(',')
    }

fun Band.show(): String =
    if (upper) "не более ${fmt(high)}" else if (low == high) fmt(low) else "${fmt(low)}–${fmt(high)}"

fun displayUnit(unit: AmountUnit): String = unit.text.replace("м2", "м²").replace("м3", "м³")

fun massText(b: Band): String {
    fun tonnes(d: Double): String = if (d >= 1e12) fmt(d) else String.format(Locale.forLanguageTag("ru"), "%,.6f", d).trimEnd('0').trimEnd(',')
    // Only a closed band starting at 1000 kg or more switches to tonnes, so a band of 2500 kg
    // prints as "2,5 т".
    return if (b.low < 1000 || b.upper) "${b.show()} кг" else {
        val l = b.low / 1000; val h = b.high / 1000; (if (b.low == b.high) tonnes(l) else "${tonnes(l)}–${tonnes(h)}") + " т"
    }
}
