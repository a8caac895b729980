/*
 * Lists the input units, each with a short symbol and a field caption.
 */
package com.renlenia.app.catalog

enum class CatalogUnit(val label: String, val fieldLabel: String) {
    METRES("м", "Общая длина, м"),
    PIECES("шт", "Количество труб, шт"),
    TONNES("т", "Масса, т"),
    KILOGRAMS("кг", "Масса, кг"),
}
