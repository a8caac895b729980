package com.renlenia.app.toolkit

import android.content.Context
import com.renlenia.app.R

/** Общий контракт мини-приложения: описание, ввод, вычисление и источники. */
interface ToolDefinition {
    val id: String
    val version: String
    val title: Int; val explanation: Int; val method: Int
    /** Необязательный вводный текст; по умолчанию отсутствует. */
    val introduction: Int? get() = null
    /** Строка о проверке источников на этом экране. */
    val sourcesChecked: Int get() = R.string.tk_sources_checked
    val sources: List<Pair<Int, Int>>

    /**
     * Starting values for every key that fields, evaluate and change read.
     */
    fun initial(): Map<String, String>
    fun fields(values: Map<String, String>): List<ToolField>
    fun evaluate(context: Context, values: Map<String, String>): ToolCalculation

    /** Необязательные группы полей; по умолчанию их нет. */
    fun optionalSections(values: Map<String, String>): List<ToolFieldSection> = emptyList()

    /** Восстановление сохранённых вводов другой версии; по умолчанию без изменений. */
    fun restoreInputs(savedVersion: String, inputs: Map<String, String>): Map<String, String> = inputs

    /** Сохранение открывается, только если его версия совпадает с текущей. */
    fun canOpen(savedVersion: String): Boolean = savedVersion == version

    /** Меняет значение поля; смена rateUnit сбрасывает rate. */
    fun change(values: Map<String, String>, key: String, value: String): Map<String, String> =
        values.toMutableMap().also {
            it[key] = value
            // A rate entered for the old unit would be read in the new one, so it is cleared;
            // choosing the same unit again keeps it.
            if (key == "rateUnit" && value != values[key]) it["rate"] = ""
        }
}
