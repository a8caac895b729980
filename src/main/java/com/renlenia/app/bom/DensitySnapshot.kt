/*
 * Carries a density band in kg/m³ with its source and origin; description labels unlisted origins,
 * including PASSPORT, as taken from the material document.
 */
package com.renlenia.app.bom

data class DensitySnapshot(val low: Double, val high: Double = low, val upper: Boolean = false, val source: String, val origin: String) {
    val band get() = Band(low, high, upper)
    val description get() = "Плотность: ${band.show()} кг/м³ · ${when(origin){"ASSUMPTION"->"допущение пользователя";"STEEL_REFERENCE"->"для теоретического расчёта стали";"CONCRETE_CLASS"->"ориентировочный диапазон класса";"CATALOG"->"из карточки изделия";else->"из документа на материал"}}"
}
