/*
 * Turns a catalog form into pipe length, mass and surface areas, and renders them as a text
 * report. calculate looks up the pipe, checks that the chosen mass adjustment fits the pipe family
 * and parses the quantity. It then converts the quantity to metres through the adjusted kilograms
 * per metre, derives mass and areas, and rejects any non-finite or non-positive figure. report
 * takes the form together with the CatalogResult that calculate returned and only formats them.
 * Every input problem surfaces as a CatalogInputException naming the field and holding a
 * user-facing message.
 */
package com.renlenia.app.catalog

import kotlin.math.PI
import kotlin.math.floor

object CatalogCalculation {
    const val VERSION = "catalog-calc-1.0"

    fun calculate(form: CatalogForm): CatalogResult {
        val pipe = PipeCatalog.find(form.pipeId)
            ?: throw CatalogInputException("pipe", "Выберите трубу из справочника")

        // Two adjustments are each tied to one family: WELD_10706 only to ELECTRIC pipes and
        // GALVANIZED_VGP only to VGP. Any other adjustment fits every pipe.
        if (
            (form.adjustment == MassAdjustment.WELD_10706 &&
                pipe.family != CatalogFamily.ELECTRIC) ||
            (form.adjustment == MassAdjustment.GALVANIZED_VGP &&
                pipe.family != CatalogFamily.VGP)
        ) {
            throw CatalogInputException(
                "adjustment",
                "Это исполнение не относится к выбранной трубе"
            )
        }

        val quantity = positive(form.quantity, "quantity")
        // Every unit conversion below and massKg use this adjusted figure, so when quantity is
        // given by weight the multiplier changes the length as well as the mass.
        val massPerM = pipe.kgPerM * form.adjustment.multiplier
        val lengthM = when (form.unit) {
            CatalogUnit.METRES -> quantity
            // Tonnes go to kilograms, then to metres: 2 t at 4 kg/m gives 2000 / 4 = 500 m.
            CatalogUnit.TONNES -> quantity * 1_000.0 / massPerM
            CatalogUnit.KILOGRAMS -> quantity / massPerM
            CatalogUnit.PIECES -> {
                // Целое число штук не больше 2^53 - 1, пока double представляет его точно
                if (quantity != floor(quantity) || quantity > 9_007_199_254_740_991.0) {
                    throw CatalogInputException(
                        "quantity",
                        "Укажите целое количество труб в допустимом диапазоне"
                    )
                }
                // pieceLength is parsed only in this branch; 10 pieces of 6 m give 60 m.
                quantity * positive(form.pieceLength, "pieceLength")
            }
        }
        val massKg = lengthM * massPerM
        val outerAreaM2 = pipe.outerAreaPerM * lengthM
        // Diameter and wall are in millimetres, hence the division by 1000: D = 57, wall = 3.5 and
        // L = 60 give π × 60 × 0.050 ≈ 9.42 m².
        val innerAreaM2 =
            PI * lengthM * (pipe.diameterMm - 2.0 * pipe.wallMm) / 1_000.0

        // Rejects infinities and zero or negative values. For example, a wall of at least half the
        // diameter makes the inner area non-positive.
        listOf(lengthM, massKg, outerAreaM2, innerAreaM2).forEach { value ->
            if (!value.isFinite() || value <= 0.0) {
                throw CatalogInputException(
                    "result",
                    "Числа выходят за диапазон расчёта"
                )
            }
        }

        return CatalogResult(
            pipe = pipe,
            kgPerM = massPerM,
            lengthM = lengthM,
            massKg = massKg,
            outerAreaM2 = outerAreaM2,
            innerAreaM2 = innerAreaM2
        )
    }

    private fun positive(raw: String, field: String): Double {
        val text = raw.trim().replace(',', '.')
        if (text.isEmpty()) {
            throw CatalogInputException(field, "Введите значение")
        }
        // No sign or exponent is accepted, so -5 gets the format message rather than the range
        // one.
        if (!Regex("(?:\\d+(?:\\.\\d*)?|\\.\\d+)").matches(text)) {
            throw CatalogInputException(field, "Введите число, например 120 или 12,5")
        }
        val value = text.toDoubleOrNull()
        if (value == null || !value.isFinite() || value <= 0.0) {
            throw CatalogInputException(
                field,
                "Значение должно быть больше нуля и в допустимом диапазоне"
            )
        }
        return value
    }

    /**
     * Only formats the data. quantity and pieceLength appear as the user typed them, and the text
     * ends without a trailing newline.
     */
    fun report(form: CatalogForm, result: CatalogResult): String = buildString {
        appendLine("Меролад — трубы по справочнику")
        appendLine("${result.pipe.title} · ${result.pipe.subtype}")
        appendLine(result.pipe.standard)
        appendLine("Исходное количество: ${form.quantity} ${form.unit.label}")
        if (form.unit == CatalogUnit.PIECES) {
            appendLine("Длина одной трубы: ${form.pieceLength} м (задана пользователем)")
        }
        appendLine("Исполнение: ${form.adjustment.label}")
        appendLine("Табличная масса: ${catalogNumber(result.pipe.kgPerM)} кг/м")
        appendLine("Принятая масса метра: ${catalogNumber(result.kgPerM)} кг/м")
        appendLine("Длина: ${catalogNumber(result.lengthM)} м")
        appendLine("Масса: ${catalogNumber(result.massKg)} кг / ${catalogNumber(result.massKg / 1_000.0)} т")
        appendLine("Наружная поверхность: ${catalogNumber(result.outerAreaM2)} м²")
        appendLine("Внутренняя поверхность: ${catalogNumber(result.innerAreaM2)} м²")
        appendLine(
            "Масса теоретическая по таблице, фактическая масса партии может отличаться. Площадь — по номинальному диаметру, без торцов, фитингов, припусков и поправок на рельеф шва/покрытия."
        )
        if (result.pipe.notRecommendedForNewDesign) {
            appendLine(
                "Размер отмечен в стандарте как не рекомендуемый при новом проектировании."
            )
        }
        append(
            "Основа таблиц: сталь 7850 кг/м³. m = L × q; Aнаруж = π × D × L. D в метрах; q — табличные кг/м с указанной поправкой.\n"
        )
        append(
            "Источник: ${result.pipe.sourceUrl} · страница PDF ${result.pipe.sourcePdfPage}"
        )
        append(
            "\nВерсии: pipe-catalog-1.0; $VERSION. Проверка данных: 02.10.2026."
        )
    }
}
