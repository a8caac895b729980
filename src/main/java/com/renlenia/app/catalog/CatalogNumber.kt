package com.renlenia.app.catalog

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/** Formats with up to six decimals; tiny non-zero values use scientific notation. */
fun catalogNumber(value: Double): String =
    if (value == 0.0 || !(abs(value) < 0.000001))
        /**
         * Formatting uses Russian symbols, so the decimal separator is a comma, for example 12.5
         * prints as "12,5".
         */
        DecimalFormat("0.######", DecimalFormatSymbols(Locale("ru", "RU"))).format(value)
    else String.format(Locale("ru", "RU"), "%.6e", value)
