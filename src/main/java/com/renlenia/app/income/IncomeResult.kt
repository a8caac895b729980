/*
 * Holds the results of one income calculation as exact decimal amounts, with the cycle length kept
 * as a whole day count.
 */
package com.renlenia.app.income

import java.math.BigDecimal

/**
 * The last five fields are nullable, so a result may leave its tax, net and budget figures unset.
 */
data class IncomeResult(
    val hours: BigDecimal,
    val cycleDays: Int,
    val wage: BigDecimal,
    val allowance: BigDecimal,
    val receipts: BigDecimal,
    val balance: BigDecimal,
    val perWorkDay: BigDecimal,
    val perHour: BigDecimal,
    val per30Days: BigDecimal,
    val tax: BigDecimal?,
    val officialNet: BigDecimal?,
    val dailyBudget: BigDecimal?,
    val officialDailyBudget: BigDecimal?,
    val savingsGap: BigDecimal?,
)
