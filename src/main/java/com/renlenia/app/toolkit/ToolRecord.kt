package com.renlenia.app.toolkit

/** Сохранённый расчёт инструмента; inputs == null, если сохранённые вводы не читаются. */
data class ToolRecord(
    val id: Long,
    val savedAt: Long,
    val version: String,
    val inputs: Map<String, String>?,
    val report: String,
)
