/*
 * Composable label for the row-picking control: a null row shows the choose-from-reference prompt,
 * otherwise the change-mapping prompt.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PickRowLabel(row: BomRow?) {
    Text(
        if (row == null) {
            "Выбрать материал из справочника"
        } else {
            "Изменить сопоставление"
        },
    )
}
