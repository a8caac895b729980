package com.renlenia.app.toolkit

/** Результат вычисления: строки таблицы и текст отчёта. */
data class ToolCalculation(
    val rows: List<Pair<String, String>>,
    val report: String
)
