/*
 * Holds reference densities and checks a row's chosen density against its material item. The steel
 * and concreteClass getters build a new fixed snapshot on each access, and catalog copies the
 * item's own density. resolve validates whatever snapshot the row carries before it is used. Each
 * failed rule throws IllegalArgumentException through require, carrying the Russian message of the
 * first rule that failed.
 */
package com.renlenia.app.bom

object DensityReference {
    const val STEEL_SOURCE = "ГОСТ 10704-91, примечание 1 к таблице 1: расчётная плотность стали 7,85 г/см³. https://ntpz.ru/gosty/upload/%D0%93%D0%9E%D0%A1%D0%A2%2010704-91.%D0%A2%D1%80%D1%83%D0%B1%D1%8B%20%D1%81%D1%82%D0%B0%D0%BB%D1%8C%D0%BD%D1%8B%D0%B5%20%D1%8D%D0%BB%D0%B5%D0%BA%D1%82%D1%80%D0%BE%D1%81%D0%B2%D0%B0%D1%80%D0%BD%D1%8B%D0%B5%20%D0%BF%D1%80%D1%8F%D0%BC%D0%BE%D1%88%D0%BE%D0%B2%D0%BD%D1%8B%D0%B5..pdf"
    const val CONCRETE_SOURCE = "ГОСТ 26633-2015, п. 3.2 с Изменением № 1 (действует в РФ с 01.07.2023): средняя плотность тяжёлого затверделого бетона более 2000 до 2600 кг/м³ включительно. https://meganorm.ru/Data/618/61847.pdf"
    const val MIX_SOURCE = "ГОСТ 7473-2010, п. 5.1.8, 6.6, приложения Б и Г: данные о составе, качестве и испытаниях смеси. https://www.mos.ru/upload/documents/files/7149/GOST7473.pdf"
    const val concreteClassNote = "Это оценка затверделого тяжёлого бетона по внешним границам класса, а не плотность партии или бетонной смеси. Нормативная нижняя граница 2000 кг/м³ не включена; показанный расчётный интервал консервативно включает обе внешние границы. Марка прочности не определяет точную плотность. Для точного пересчёта выберите значение из документа. Арматура отдельно не добавляется."

    val steel: DensitySnapshot get() = DensitySnapshot(
        low = 7850.0,
        source = STEEL_SOURCE,
        origin = "STEEL_REFERENCE",
    )

    val concreteClass: DensitySnapshot get() = DensitySnapshot(
        low = 2_000.0,
        high = 2_600.0,
        source = CONCRETE_SOURCE,
        origin = "CONCRETE_CLASS",
    )

    /**
     * Density may replace tabulated mass only for volume-based items, items with a catalog
     * density, or items flagged for density confirmation.
     */
    fun supports(item: MaterialItem): Boolean = item.volumeBased || item.density != null || item.densityConfirmation

    /**
     * Returns null when the item has no density; otherwise it keeps the item's band and source
     * under the CATALOG origin.
     */
    fun catalog(item: MaterialItem): DensitySnapshot? = item.density?.let {
        DensitySnapshot(it.low, it.high, it.upper, item.source, "CATALOG")
    }

    fun resolve(item: MaterialItem, row: BomRow): DensitySnapshot? {
        // A row without a snapshot is not an error: the caller gets null.
        val snapshot = row.densitySnapshot ?: return null
        require(supports(item)) { "Для этого изделия используется табличная масса; плотность её не заменяет" }
        // With upper set, the band means up to high, so low must be exactly 0 and high positive,
        // e.g. 0..1200. Otherwise low must be positive, e.g. 1500..1500. NaN and infinities fail
        // isFinite.
        require(snapshot.low.isFinite() && snapshot.high.isFinite() && snapshot.high >= snapshot.low && if (snapshot.upper) snapshot.low == 0.0 && snapshot.high > 0.0 else snapshot.low > 0.0) { "Плотность должна быть положительной; диапазон — от меньшего к большему" }
        require(snapshot.source.isNotBlank() && snapshot.source.length <= 1_500) { "Укажите источник плотности (до 1500 символов)" }
        require(snapshot.origin in setOf("PASSPORT", "ASSUMPTION", "STEEL_REFERENCE", "CONCRETE_CLASS", "CATALOG")) { "Неизвестное основание плотности" }
        // The steel value passes only on items needing density confirmation and only as exactly
        // 7850, so an edited value fails.
        if (snapshot.origin == "STEEL_REFERENCE") {
            require(
                item.densityConfirmation &&
                    snapshot.low == 7_850.0 &&
                    snapshot.high == 7_850.0 &&
                    !snapshot.upper,
            ) { "Расчётная плотность стали неприменима к этой позиции" }
        }
        // The class range is tied to one item id and must equal 2000..2600 exactly; a narrower
        // range passes only under another origin.
        if (snapshot.origin == "CONCRETE_CLASS") {
            require(
                item.id == "renlenia-concrete-hardened-density-v1" &&
                    snapshot.low == 2_000.0 &&
                    snapshot.high == 2_600.0 &&
                    !snapshot.upper,
            ) { "Диапазон класса применим только к затверделому тяжёлому бетону" }
        }
        return snapshot
    }
}
