/*
 * Parses typed unit text into one of six units after trimming, lowercasing and turning ² or ³ into
 * digits; unknown text throws.
 */
package com.renlenia.app.bom

enum class AmountUnit(val text: String) {
    M("м"), PC("шт"), KG("кг"), T("т"), M2("м2"), M3("м3");

    companion object {
        fun parse(s: String): AmountUnit {
            val normalized = s.trim().lowercase().replace('²', '2').replace('³', '3')
            return entries.firstOrNull { it.text == normalized }
                ?: error("Единица: м, шт, кг, т, м2 или м3")
        }
    }
}
