package com.renlenia.app.income

import java.math.BigDecimal

/** Входные данные расчёта дохода и налога. */
data class IncomeInput(
    // блок 1 — основная зарплата
    val type: IncomeRate,
    val rate: BigDecimal,
    val workDays: Int,
    val shiftHours: BigDecimal,
    val monthHours: BigDecimal,
    val rotationDays: Int,
    val restDays: Int,
    val perDiem: BigDecimal,
    val paidDays: Int,
    val travelPaid: BigDecimal,
    val travelCost: BigDecimal,
    val bonus: BigDecimal,
    // блок 2 — налоговый режим и базы
    val taxMode: IncomeTaxMode = IncomeTaxMode.LEGACY_GROSS,
    val priorBase: BigDecimal = BigDecimal.ZERO,
    val northGross: BigDecimal = BigDecimal.ZERO,
    val priorNorthBase: BigDecimal = BigDecimal.ZERO,
    // блок 3 — неофициальный доход, расходы и цели
    val unofficialNet: BigDecimal = BigDecimal.ZERO,     // неофициальный доход на руки
    val mandatoryExpenses: BigDecimal = BigDecimal.ZERO, // обязательные расходы
    val savingsGoal: BigDecimal = BigDecimal.ZERO,       // желаемые сбережения
    val taxYear: Int = 2026,
)
