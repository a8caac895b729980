package com.renlenia.app.income

/** Единица ставки: час, смена или месяц. */
enum class IncomeRate { HOUR, SHIFT, MONTH }
