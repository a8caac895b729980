package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
 * passed straight in as button content.
 */
private val checkAndMatchRowsButton: @Composable RowScope.() -> Unit = {
    Text("Проверить и сопоставить строки")
}

private val chooseOtherTableButton: @Composable RowScope.() -> Unit = {
    Text("Выбрать другую таблицу / столбцы")
}

private val quantityAndSizesButton: @Composable RowScope.() -> Unit = {
    Text("Количество / размеры")
}

private val backToImportButton: @Composable RowScope.() -> Unit = {
    Text("Назад к импорту")
}

private val resetImportButton: @Composable RowScope.() -> Unit = {
    Text("Сбросить импорт")
}

private val continueCheckButton: @Composable RowScope.() -> Unit = {
    Text("Продолжить проверку")
}

/**
 * No receiver here: these fit the title and text slots of an alert dialog, which take plain
 * composable lambdas.
 */
private val exitImportCheckText: @Composable () -> Unit = {
    Text("Выйти из проверки импорта?")
}

private val unmatchedRowsText: @Composable () -> Unit = {
    Text("Сопоставления ещё не добавлены в ведомость. Они будут сброшены; сама ведомость сохранится.")
}
