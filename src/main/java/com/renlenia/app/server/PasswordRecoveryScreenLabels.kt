/*
 * Holds password recovery screen texts as composable lambdas: the field label has no receiver,
 * while both button contents take RowScope to fit button content slots.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val accountEmailLabel: @Composable () -> Unit = {
  Text("Почта аккаунта")
}

internal val getEmailInBrowserButtonContent: @Composable RowScope.() -> Unit = {
  Text("Получить письмо в браузере")
}

internal val backToLoginButtonContent: @Composable RowScope.() -> Unit = {
  Text("Вернуться ко входу")
}
