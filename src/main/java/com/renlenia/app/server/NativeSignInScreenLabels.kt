/*
 * Defines fixed Russian sign-in screen texts as top-level composable lambdas, so callers pass one
 * into a slot instead of writing Text inline. Those with a RowScope receiver match the content
 * slot of Material3 buttons, and the receiver-less ones match text field label and placeholder
 * slots.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val checkAccessButtonContent: @Composable RowScope.() -> Unit = { Text("Проверить доступ") }

internal val accessTermsButtonContent: @Composable RowScope.() -> Unit = { Text("Условия доступа") }

internal val deleteAccountButtonContent: @Composable RowScope.() -> Unit = { Text("Данные и удаление аккаунта") }

internal val logOutButtonContent: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

/**
 * It has no RowScope receiver, so it cannot be handed to a button's content slot.
 */
internal val emailOrPhoneLabel: @Composable () -> Unit = { Text("Почта или телефон") }

internal val emailPlaceholder: @Composable () -> Unit = { Text("name@example.ru") }

internal val passwordLabel: @Composable () -> Unit = { Text("Пароль") }

internal val forgotPasswordContent: @Composable RowScope.() -> Unit = { Text("Забыли пароль?") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
  Text("Отменить")
}

internal val checkConnectionButtonContent: @Composable RowScope.() -> Unit = {
  Text("Проверить подключение")
}
