package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels typed RowScope.() -> Unit fit a Material 3 Button's content slot, whose lambda runs in a
 * RowScope; the receiver goes unused.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/**
 * Plain () -> Unit labels suit slots without a RowScope receiver, such as a dialog title or a text
 * field's label, so they cannot be passed where a RowScope lambda is expected.
 */
internal val loginMethodsTitle: @Composable () -> Unit = { Text("Способы входа") }

internal val loginButtonLabel: @Composable RowScope.() -> Unit = { Text("Войти") }

internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = { Text("Забыли пароль?") }

internal val checkConnectionLabel: @Composable RowScope.() -> Unit = { Text("Проверить подключение") }

internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

internal val accessTermsLabel: @Composable RowScope.() -> Unit = { Text("Условия доступа") }

internal val chooseCompanyLabel: @Composable RowScope.() -> Unit = { Text("Выбрать компанию") }

internal val loginSecurityLabel: @Composable RowScope.() -> Unit = { Text("Вход и безопасность") }

internal val yandexVkLabel: @Composable RowScope.() -> Unit = { Text("Яндекс / VK") }

internal val logoutShortLabel: @Composable RowScope.() -> Unit = { Text("Выйти") }

internal val phoneLabel: @Composable RowScope.() -> Unit = { Text("Телефон") }

internal val deleteAccountLabel: @Composable RowScope.() -> Unit = { Text("Данные и удаление аккаунта") }

internal val updatesAndBackupLabel: @Composable RowScope.() -> Unit = { Text("Обновления и копия данных") }

internal val refreshCatalogLabel: @Composable RowScope.() -> Unit = { Text("Обновить каталог") }

internal val checkAppUpdateLabel: @Composable RowScope.() -> Unit = { Text("Проверить обновление приложения") }

internal val saveBackupLabel: @Composable RowScope.() -> Unit = { Text("Сохранить копию данных") }

internal val qrCodesLabel: @Composable RowScope.() -> Unit = { Text("QR-коды сайта и скачивания") }

internal val refreshLabel: @Composable RowScope.() -> Unit = { Text("Обновить") }

internal val measureFromPhoneLabel: @Composable RowScope.() -> Unit = { Text("+ Замер с телефона") }

internal val addFileLabel: @Composable RowScope.() -> Unit = { Text("+ Файл") }
