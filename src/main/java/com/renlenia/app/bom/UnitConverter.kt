package com.renlenia.app.bom

/**
 * Конвертер единиц для раздела «Ведомость». База приведения — длина L,
 * площадь A, объём V, масса M. Единицы разных баз не смешиваются.
 */
object UnitConverter {
    /** ед. → (база, множитель в базу) */
    private val units = mapOf(
        "мм" to ("L" to 1e-3), "см" to ("L" to 1e-2), "м" to ("L" to 1.0),
        "км" to ("L" to 1e3), "дюйм" to ("L" to 0.0254), "фут" to ("L" to 0.3048),
        "г" to ("M" to 1e-3), "кг" to ("M" to 1.0), "т" to ("M" to 1e3),
        "мм2" to ("A" to 1e-6), "см2" to ("A" to 1e-4),
        "м2" to ("A" to 1.0), "га" to ("A" to 1e4),
        "см3" to ("V" to 1e-6), "л" to ("V" to 1e-3), "м3" to ("V" to 1.0),
    )

    val names: List<String> get() = units.keys.toList()

    /**
     * Converts through the base unit as value × source factor / target factor, e.g. 2 фут → 2 ×
     * 0.3048 / 1e-2 = 60.96 см. Units of different bases are rejected, never mixed.
     */
    fun convert(value: Double, from: String, to: String): Double {
        require(value.isFinite() && value >= 0)
        val source = checkNotNull(units[from]) { "Неизвестная единица" }
        val target = checkNotNull(units[to]) { "Неизвестная единица" }
        require(source.first == target.first) { "Разные величины: выберите материал в ведомости" }
        val result = value * source.second / target.second
        // A large factor can overflow to infinity, e.g. a huge value in га converted to мм2.
        require(result.isFinite()) { "Переполнение" }
        return result
    }
}
