/*
 * Holds the import screen's observable Compose state in separate fields, so changing one updates
 * only its readers; the class has no logic of its own.
 */
package com.renlenia.app.bom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.renlenia.app.tables.TableBook

/** Состояние экрана импорта материалов: выбор листа и колонок, разбор, редактирование. */
internal class MaterialImportState {
    val book = mutableStateOf<TableBook?>(null)
    val sheetIndex = mutableStateOf(0)
    val header = mutableStateOf(0)
    val columns = mutableStateOf(MaterialColumns(0, 1))
    /**
     * Null means nothing has been parsed yet, which is different from a parse that found no rows.
     */
    val staged = mutableStateOf<List<MaterialStagedRow>?>(null)
    val reading = mutableStateOf(false)
    val error = mutableStateOf("")
    val pickRow = mutableStateOf<Int?>(null)
    val editItem = mutableStateOf<MaterialItem?>(null)
    val editSource = mutableStateOf<Int?>(null)
}
