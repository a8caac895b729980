/*
 * Builds the material catalog by putting three built-in entries ahead of entries parsed from
 * catalog text, and picks the title shown for a BOM row. All three built-in entries have no rates
 * and are volume based, so a row that uses them keeps its own label. Callers get the full list
 * from load, which refuses duplicate ids, and pass a looked-up item (or null) with its row to
 * title.
 */
package com.renlenia.app.bom

object MaterialCatalogData {
    /**
     * The built-in entries use these ids, so a parsed entry with the same id makes load fail.
     */
    const val MIX_ID = "renlenia-concrete-mix-density-v1"
    const val HEAVY_ID = "renlenia-concrete-hardened-density-v1"
    const val OTHER_ID = "renlenia-material-density-v1"

    /**
     * The getter builds a new list on every access, so each load gets fresh built-in items.
     */
    val localMaterials: List<MaterialItem>
        get() = listOf(
            MaterialItem(
                id = MIX_ID,
                title = "Бетонная смесь — по плотности партии",
                material = "Бетонная смесь",
                type = "Бетонная смесь",
                source = "ГОСТ 7473-2010, п. 5.1.8, 6.6, приложения Б и Г: данные о составе, качестве и испытаниях смеси. https://www.mos.ru/upload/documents/files/7149/GOST7473.pdf",
                rates = emptyList(),
                note = "Плотность берите из документа на эту смесь или результатов испытания. Если значения нет, запросите его у поставщика. В25/В30 обозначает прочность и не задаёт плотность.",
                volumeBased = true
            ),
            MaterialItem(
                id = HEAVY_ID,
                title = "Тяжёлый бетон — затвердевший",
                material = "Бетон затвердевший",
                type = "Тяжёлый бетон",
                source = "ГОСТ 26633-2015, п. 3.2 с Изменением № 1 (действует в РФ с 01.07.2023): средняя плотность тяжёлого затвердевшего бетона более 2000 до 2600 кг/м³ включительно. https://meganorm.ru/Data/618/61847.pdf",
                rates = emptyList(),
                note = "Выберите плотность из документа или явную оценку по диапазону класса. Для поставки свежей смеси выберите соседнюю карточку бетонной смеси.",
                volumeBased = true
            ),
            MaterialItem(
                id = OTHER_ID,
                title = "Материал по собственной плотности",
                material = "Другой материал",
                type = "Материал пользователя",
                source = "Расчёт m = ρV по данным пользователя; происхождение плотности сохраняется в позиции.",
                rates = emptyList(),
                note = "Укажите название и источник. Для сыпучего груза нужна насыпная плотность с учётом состояния и влажности; плотность зерна не заменяет её. Объём материала не является габаритным объёмом упаковки.",
                volumeBased = true
            )
        )

    /**
     * Duplicates are counted across the combined list, so two parsed ids alike also throw: ids
     * MIX_ID, "a", "a" give 3 ids but 2 distinct. require throws IllegalArgumentException with the
     * message.
     */
    fun load(text: String): List<MaterialItem> {
        val materials = localMaterials + CatalogFile.parse(text)
        require(materials.map { it.id }.distinct().size == materials.size) { "Повторяются коды материалов" }
        return materials
    }

    /**
     * Example: a volume-based item with row label "Плита" gives "Плита". With a blank label it
     * gives item.title. A null item with a blank label falls back to row.catalogId.
     */
    fun title(item: MaterialItem?, row: BomRow): String =
        if (item?.volumeBased == true && row.label.isNotBlank()) row.label else item?.title ?: row.label.ifBlank { row.catalogId }
}
