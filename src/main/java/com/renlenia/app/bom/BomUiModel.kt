package com.renlenia.app.bom

object BomUiModel {

    /** Единицы ввода, доступные пользователю для конкретной позиции каталога. */
    fun units(item: MaterialItem): List<AmountUnit> {
        val out = mutableListOf<AmountUnit>()
        // Volume-based items offer only M3, KG and T, never the bases list.
        if (item.volumeBased) {
            out += AmountUnit.M3; out += AmountUnit.KG; out += AmountUnit.T
        } else {
            out += item.bases
            if (item.section != null || item.perimeter != null) out += AmountUnit.M
            if (item.flatSheet) out += AmountUnit.M2
            out += AmountUnit.PC
            out += AmountUnit.KG
            out += AmountUnit.T
            if (item.section != null || item.pieceVolume != null || item.density != null ||
                (item.flatSheet && item.thickness != null)
            ) out += AmountUnit.M3
            if (item.perimeter != null) out += AmountUnit.M2
        }
        // M2 can be added twice, by flatSheet and by perimeter, and bases may repeat later units;
        // distinct keeps each unit's first position.
        return out.distinct()
    }

    /** Нужно ли спросить длину (или ширину) при вводе в штуках.
     *  Фиксированное значение из каталога делает вопрос ненужным. */
    fun needsLength(item: MaterialItem, unit: AmountUnit, basis: AmountUnit?): Boolean =
        unit == AmountUnit.PC && item.fixedLength == null &&
            (basis in listOf(AmountUnit.M, AmountUnit.M2) || (basis == null && (item.section != null || item.flatSheet)))

    /**
     * Width is asked only for an M2 basis; a null basis never triggers it, unlike needsLength.
     */
    fun needsWidth(item: MaterialItem, unit: AmountUnit, basis: AmountUnit?): Boolean =
        unit == AmountUnit.PC && item.fixedWidth == null && basis == AmountUnit.M2

    /** Режимы покраски, реально доступные для позиции. */
    fun paintModes(item: MaterialItem): List<PaintMode> = buildList {
        add(PaintMode.NONE)
        if (item.flatSheet || item.perimeter != null) add(PaintMode.OUTER)
        if (item.innerPerimeter != null) add(PaintMode.INNER)
        // BOTH needs both perimeters unless the item is a flat sheet.
        if (item.flatSheet || (item.perimeter != null && item.innerPerimeter != null)) add(PaintMode.BOTH)
    }

    /** Все единицы, в которые вообще можно конвертировать исходную. */
    fun compatibleUnits(from: String): List<String> = UnitConverter.names.filter { to ->
        runCatching { UnitConverter.convert(1.0, from, to) }.isSuccess
    }
}
