package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.renlenia.app.R

/**
 * The content description gives screen readers a label for this icon-only control.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.renlenia_arrow_back),
        contentDescription = "Назад"
    )
}

/**
 * Button content, so it needs the RowScope receiver.
 */
private val applyToSavedPositionsButton: @Composable RowScope.() -> Unit = {
    Text("Применить к сохранённым позициям")
}

private val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
