/*
 * Holds the timesheet screen's fixed Russian UI text as reusable composable lambdas, so callers
 * can pass them straight into slot parameters. The receiver type decides where each one fits.
 * RowScope lambdas match row-based content slots such as Material3 button content. The
 * LazyItemScope lambda fits an item in a lazy list. Receiverless lambdas suit plain slots like a
 * label, title or text. No state is kept; each lambda only emits its text when invoked during
 * composition.
 */
package com.renlenia.app.timesheet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val syncButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Синхронизация")
}

internal val repeatSaveReadLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить сохранение / чтение")
}

internal val createTableHintItem: @Composable LazyItemScope.() -> Unit = {
    Text("Создайте табель, вставьте фамилии или загрузите список из Excel/CSV. Нажимайте ячейки, чтобы указать часы.")
}

internal val deleteTableLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить табель")
}

internal val newTableLabel: @Composable RowScope.() -> Unit = {
    Text("Новый табель")
}

internal val toListLabel: @Composable RowScope.() -> Unit = {
    Text("К списку")
}

internal val newMonthLabel: @Composable RowScope.() -> Unit = {
    Text("Новый месяц")
}

/**
 * The 8dp padding and start-centered alignment with labelLarge style make this look like a header
 * cell; totalHoursLabel uses the same layout.
 */
internal val surnameNameFieldLabel: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.CenterStart) {
        Text("Фамилия / ФИО", style = MaterialTheme.typography.labelLarge)
    }
}

internal val totalHoursLabel: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.CenterStart) {
        Text("Всего часов", style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The warning tells the user that the hours will be lost and suggests exporting to Excel first.
 */
internal val deleteWarningText: @Composable () -> Unit = {
    Text("Часы этого табеля будут удалены. Можно сначала выгрузить Excel.")
}

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
}

/**
 * Shows the same text as cancelLabel, but it is a separate value, so changing one leaves the other
 * unchanged.
 */
internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val deleteTableQuestion: @Composable () -> Unit = {
    Text("Удалить табель?")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val nameObjectLabel: @Composable () -> Unit = {
    Text("Название / объект")
}

internal val yearLabel: @Composable () -> Unit = {
    Text("Год")
}

internal val useSurnamesLabel: @Composable RowScope.() -> Unit = {
    Text("Использовать эти фамилии")
}

/**
 * Tells the user to enter one surname or full name per line.
 */
internal val surnamesHintText: @Composable () -> Unit = {
    Text("Фамилии / ФИО, по одному в строке")
}

internal val createAndSaveLabel: @Composable RowScope.() -> Unit = {
    Text("Создать и сохранить")
}
