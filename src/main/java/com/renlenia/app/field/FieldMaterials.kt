package com.renlenia.app.field

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is a RowScope extension lambda, so it fits the content slot of Material 3 buttons,
 * which lay children out in a Row.
 */
internal val backToCardButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("← Вернуться в карточку")
                    }

internal val updateFromMeasurementButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("Обновить из замера")
                    }

/**
 * Shares the text "Удалить" with deleteMaterialButtonLabel but stays a separate value, so the
 * confirm button in the dialog can be renamed without changing the button that opens it.
 */
internal val confirmDeleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Удалить")
                        }

internal val cancelDeleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val deleteMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Удалить")
                        }

internal val editMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("Изменить")
                        }

internal val addCatalogMaterialButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("+ Материал из каталога")
                    }

/**
 * Typed as a plain composable, not a RowScope extension, so it can go in a dialog title slot
 * instead of button content.
 */
internal val deleteMaterialDialogTitle: @Composable () -> Unit = {
                Text("Удалить материал из карточки?")
            }
