/*
 * Two RowScope button labels for provider sign-in: one offers creating an account by email, the
 * other cancels sign-in.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val providerSignInCreateByEmailLabel: @Composable (RowScope.() -> Unit) = {
    Text("Нет аккаунта? Создать по почте")
}

internal val providerSignInCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Отменить вход")
}
