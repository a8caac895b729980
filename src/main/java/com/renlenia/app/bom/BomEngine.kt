/*
 * Turns one bill-of-materials row into mass, length, pieces, area, volume and paint figures for a
 * catalog item, then sums rows and cargo places into totals. calculate checks the row and picks a
 * mass basis. It derives the mass per basis unit from a resolved density or a catalog rate, then
 * converts the entered quantity through Band-valued measures in a fixed order, collecting
 * user-facing warnings along the way. totals takes rows and results as parallel lists. It adds
 * package volume and gross mass only when every row points to a declared place and every declared
 * place is used.
 */
package com.renlenia.app.bom

object BomEngine {
    /**
     * Returns the value unchanged, and null passes unchecked so optional dimensions stay optional;
     * NaN, infinities, zero and negatives fail with a message naming the field.
     */
    private fun positive(n: Double?, name: String): Double? = n?.also {
        require(it.isFinite() && it > 0) { "$name должно быть больше нуля" }
    }

    fun calculate(item: MaterialItem, row: BomRow): RowResult {
        require(row.catalogId == item.id) { "Не выбрана позиция каталога" }

        positive(row.quantity, "Количество")
        // Pieces must be whole: 2.5 fails because 2.5 % 1.0 is 0.5.
        if (row.unit == AmountUnit.PC) require(row.quantity % 1.0 == 0.0 && row.quantity <= 1_000_000_000) { "Количество штук — целое, не более 1 млрд" }
        // Row dimensions override the item's fixed ones; a null result disables every conversion
        // below that needs it.
        val len = positive(row.length ?: item.fixedLength, "Длина")
        val wid = positive(row.width ?: item.fixedWidth, "Ширина")
        val warnings = mutableListOf<String>(); if (item.note.isNotBlank()) warnings += item.note
        val rates = item.rates.filterNot { it.scope == "concrete_component" || it.quality == "component_mass" }

        // An M basis is allowed without being listed when the item has a section, since density
        // times section gives mass per metre.
        require(row.basis == null || item.bases.contains(row.basis) || row.basis == AmountUnit.M && item.section != null) { "Выбранная база массы отсутствует в справочнике" }
        // Without an explicit basis, the entered unit wins if the catalog lists it, then listed M,
        // PC and M2, then density, section and sheet hints; the first match decides.
        val basis = row.basis ?: when {
            item.bases.contains(row.unit) -> row.unit
            item.bases.contains(AmountUnit.M) -> AmountUnit.M
            item.bases.contains(AmountUnit.PC) -> AmountUnit.PC
            item.bases.contains(AmountUnit.M2) -> AmountUnit.M2
            item.density != null || item.volumeBased -> AmountUnit.M3
            item.section != null -> AmountUnit.M
            item.flatSheet -> AmountUnit.M2
            else -> AmountUnit.PC
        }
        val selectedRate = rates.firstOrNull { it.basis == basis }
        val densitySnapshot = DensityReference.resolve(item, row)
        // A resolved density is only allowed on the volume basis, or for items that ask for
        // density confirmation.
        require(densitySnapshot == null || basis == AmountUnit.M3 || item.densityConfirmation) { "Выбранная база использует табличную массу, а не плотность" }
        val thickness = item.thickness; val section = item.section
        val perimeter = item.perimeter; val inner = item.innerPerimeter
        val piece = item.pieceVolume; val cavity = item.cavity
        // rawDensity is mass per one basis unit: ρ 7850 with section 0.001 gives 7.85 per metre on
        // M, and with thickness 0.01 gives 78.5 per square metre on M2.
        val rawDensity = if (densitySnapshot != null) when (basis) {
            AmountUnit.M3 -> densitySnapshot.band
            AmountUnit.M2 -> densitySnapshot.band * (thickness ?: throw IllegalArgumentException("Для массы по плотности нужна толщина листа"))
            AmountUnit.M -> densitySnapshot.band * (section ?: throw IllegalArgumentException("Для массы по плотности нужно сечение"))
            else -> error("Плотность неприменима к выбранной базе массы")
        } else if (item.densityConfirmation && !row.confirmedDensity) {
            // Until the row confirms a density, such items get no rate-based unit mass.
            null
        } else {
            // An upper_bound rate becomes a band from zero to its value, flagged as upper.
            selectedRate?.let { if (it.quality == "upper_bound") Band(0.0, it.value, true) else Band(it.value) }
                ?: if (basis == AmountUnit.M3) item.density else null
        }
        if (item.densityConfirmation && !row.confirmedDensity && densitySnapshot == null) warnings += "Для массы листа выберите расчётную плотность стали или значение из документа"
        if (item.volumeBased && densitySnapshot == null) warnings += "Чтобы перевести массу в объём, укажите плотность и её источник"
        densitySnapshot?.let {
            warnings += it.description
            if (it.origin == "CONCRETE_CLASS") warnings += DensityReference.concreteClassNote
        }

        // Only the entered unit starts non-null; tonnes become kilograms, so 2 t is 2000.
        var kg: Band? = when (row.unit) { AmountUnit.KG -> Band(row.quantity); AmountUnit.T -> Band(row.quantity * 1000); else -> null }
        var m: Band? = if (row.unit == AmountUnit.M) Band(row.quantity) else null
        var pc: Band? = if (row.unit == AmountUnit.PC) Band(row.quantity) else null
        var m2: Band? = if (row.unit == AmountUnit.M2) Band(row.quantity) else null
        var m3: Band? = if (row.unit == AmountUnit.M3) Band(row.quantity) else null
        if (kg != null && row.unit in listOf(AmountUnit.KG, AmountUnit.T)) {
            // Back-calculation is refused for unknown or upper-bound unit mass and for a rate
            // without reverse; otherwise 78.5 kg at 7.85 per metre gives m = 10.
            if (rawDensity == null || rawDensity.upper || selectedRate != null && !selectedRate.reverse) {
                warnings += "Масса принята из ввода; обратный расчёт по этой позиции недоступен"
            } else when (basis) {
                AmountUnit.M3 -> m3 = kg.dividedBy(rawDensity)
                AmountUnit.M2 -> m2 = kg.dividedBy(rawDensity)
                AmountUnit.M -> m = kg.dividedBy(rawDensity)
                AmountUnit.PC -> pc = kg.dividedBy(rawDensity)
                else -> Unit
            }
        }
        // Pieces expand into the basis measure: 4 pieces of 6 m give 24 m.
        pc?.let { p -> if (basis == AmountUnit.M && len != null) m = p * len
            if (basis == AmountUnit.M2 && len != null && wid != null) m2 = p * (len * wid)
            if (basis == AmountUnit.M3 && piece != null) m3 = p * piece }
        // Volume converts back to length through the section, or to sheet area through the
        // thickness.
        if (m == null && m3 != null && section != null) m = m3!! * (1 / section)
        if (m2 == null && m3 != null && item.flatSheet && thickness != null) m2 = m3!! * (1 / thickness)
        // An area entered for a profile is read as its painted side surface
        if (m == null && row.unit == AmountUnit.M2 && basis == AmountUnit.M && row.paint != PaintMode.NONE && !row.ends) {
            val perimeterUsed = when (row.paint) { PaintMode.OUTER -> perimeter; PaintMode.INNER -> inner; PaintMode.BOTH -> if (perimeter != null && inner != null) perimeter + inner else null; else -> null }
            // 10 m² over an outer perimeter of 0.4 gives 25 m; m2 is cleared so the same area
            // isn't reused as sheet area or for pieces.
            if (perimeterUsed != null) { m = Band(row.quantity / perimeterUsed); m2 = null; warnings += "Введённая площадь — выбранная боковая поверхность, без торцов" }
        }
        // Later lines override earlier ones; 10 m at 6 m each gives about 1.667 pieces, left
        // fractional.
        m?.let { mv -> if (len != null) pc = mv * (1 / len) }
        m2?.let { a -> if (len != null && wid != null) pc = a * (1 / (len * wid)) }
        m3?.let { v -> if (piece != null) pc = v * (1 / piece) }
        // Mass is only computed when not entered; band ends multiply separately, low by low and
        // high by high.
        if (kg == null && rawDensity != null) {
            val measured = when (basis) { AmountUnit.M3 -> m3; AmountUnit.M2 -> m2; AmountUnit.M -> m; AmountUnit.PC -> pc; else -> null }
            if (measured != null) kg = Band(rawDensity.low * measured.low, rawDensity.high * measured.high, rawDensity.upper)
        }
        // Material volume is rebuilt from length or sheet area, and from pieces only if still
        // unknown.
        if (m != null && section != null) m3 = m!! * section
        if (item.flatSheet && m2 != null && thickness != null) m3 = m2!! * thickness
        if (m3 == null && pc != null && piece != null) m3 = pc!! * piece
        // Profiles multiply length by the painted perimeter, and perimeter must be known even for
        // INNER; sheets count their area once, or twice for BOTH, and INNER gives nothing.
        var area = if (row.paintingRequested && m != null && perimeter != null) when (row.paint) {
            PaintMode.OUTER -> perimeter; PaintMode.INNER -> inner; PaintMode.BOTH -> inner?.let { it + perimeter }; else -> null
        }?.let { m!! * it } else if (row.paintingRequested && item.flatSheet && m2 != null && row.paint != PaintMode.INNER) m2!! * if (row.paint == PaintMode.BOTH) 2.0 else 1.0 else null
        if (row.paintingRequested && area == null) warnings += "Площадь окраски не определена для выбранной поверхности"
        if (row.paintingRequested && item.approximateSurface && area != null) warnings += "Площадь — оценка по идеализированному сечению, без радиусов и уклонов полок"
        if (row.paintingRequested && row.ends) {
            // Two end faces per piece
            val endVolume = if (item.flatSheet && len != null && wid != null && thickness != null) 2.0 * (len + wid) * thickness else section?.times(2)
            // Without a piece count or end geometry the whole paint area becomes null instead of
            // being reported without the ends.
            if (row.unit != AmountUnit.PC || pc == null || endVolume == null) { warnings += if (row.unit != AmountUnit.PC || pc == null) "Для торцов задайте фактическое целое количество штук" else "Не хватает геометрии торцов"; area = null }
            else area = area?.plus(pc!! * endVolume)
        }
        if (kg == null) warnings += "Полная масса не определена: нужна применимая удельная масса / недостающие размеры"
        if (item.rates.any { it.scope == "concrete_component" }) warnings += "В справочнике массы только бетона; не включена в итог полной массы ЖБИ"
        if (pc != null && row.unit != AmountUnit.PC) warnings += "Штуки — эквивалент; целые заготовки округлять отдельно, остаток не теряется"
        // Entered mass takes precedence, then the density origin, then the rate quality.
        val source = if (row.unit in listOf(AmountUnit.KG, AmountUnit.T)) "Масса из ввода" else when (densitySnapshot?.origin) { "CATALOG" -> "Расчёт по плотности из карточки"; "ASSUMPTION" -> "Расчёт по допущению пользователя"; "STEEL_REFERENCE" -> "Теоретическая масса при ρ = 7850 кг/м³"; "CONCRETE_CLASS" -> "Оценка по диапазону класса бетона"; null -> selectedRate?.quality?.let { when(it) { "theoretical" -> "Теоретическая масса"; "conditional_calculation" -> "Расчёт при ρ = 7850 кг/м³"; "nominal" -> "Номинальная масса"; "upper_bound" -> "Верхняя граница массы"; "approximate" -> "Приблизительная масса источника"; else -> "Справочная масса источника" } } ?: "Расчёт по плотности / геометрии"; else -> "Расчёт по плотности из документа" }
        // Cavity is per metre, so it needs a known length.
        val cavityVolume = if (m != null && cavity != null) m!! * cavity else null
        // The density source, when present, is appended on its own line after the item source.
        return RowResult(kg, m, pc, m2, area, m3, cavityVolume, warnings, source, item.source + (densitySnapshot?.let { "\nПлотность: ${it.source}" } ?: ""))
    }

    fun totals(rows: List<BomRow>, results: List<RowResult?>, packages: List<CargoPackage>): BomTotal {
        // A null result still counts toward the row total but adds no value.
        require(rows.size == results.size)
        val mass = rows.indices.map { results[it]?.kg }.totalsOf()
        // Only rows requesting paint enter the paint total.
        val paint = rows.indices.filter { rows[it].paintingRequested }.map { results[it]?.paintArea }.totalsOf()
        val material = rows.indices.map { results[it]?.materialVolume }.totalsOf()
        val notes = mutableListOf<String>()
        // Duplicate place codes fail before any place is checked.
        require(packages.map { it.id }.distinct().size == packages.size) { "Повторяются коды грузовых мест" }
        packages.forEach { cargoPackage ->
            require(cargoPackage.id.isNotBlank() && cargoPackage.count in 1..1_000_000)
            positive(cargoPackage.length, "Длина места"); positive(cargoPackage.width, "Ширина места"); positive(cargoPackage.height, "Высота места")
            cargoPackage.tareKg?.let { require(it.isFinite() && it >= 0) { "Тара должна быть неотрицательной" } }
        }
        val packed = rows.map { it.packageId }.toSet(); val declared = packages.map { it.id }.toSet()
        // Consistent means there are rows, each row names a declared place, and no declared place
        // goes unused.
        val consistent = rows.isNotEmpty() && rows.all { it.packageId.isNotBlank() && it.packageId in declared } && declared == packed
        if (!consistent) notes += "Объём доставки не определён: назначьте каждой строке грузовое место; удалите неиспользуемые места"
        // Three places of 1 × 1 × 0.5 give 1.5; the finite check stops an overflowing sum.
        val volume = if (consistent) packages.sumOf { it.count * it.length * it.width * it.height }.also { require(it.isFinite()) } else null
        // Tare counts only if every place declares it, and 0 counts as declared.
        val tare = if (consistent && packages.all { it.tareKg != null }) packages.sumOf { it.count * it.tareKg!! } else null
        // Gross needs the mass total to report complete, so a partial mass never becomes a gross
        // figure.
        val gross = if (tare != null && mass.complete) mass.known?.plus(Band(tare)) else null
        if (tare == null && consistent) notes += "Брутто не определено: укажите тару каждого места (0 — явно без тары)"
        // The place count is summed even when the assignment is inconsistent.
        return BomTotal(mass, paint, material, volume, gross, packages.sumOf { it.count }, notes)
    }
    /**
     * Adds all non-null bands, staying null when none exist, and records how many of the entries
     * were known.
     */
    private fun List<Band?>.totalsOf() = MetricTotal(filterNotNull().fold<Band, Band?>(null) { a, b -> a?.plus(b) ?: b }, filterNotNull().size, size)
}
