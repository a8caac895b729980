/*
 * Draws the sign-in screen in one of two modes, picked by hasSignedInSession: a password form with
 * provider buttons, or a panel for an account that is already signed in. The caller owns the
 * identifier, password, busy flag and message, and gets every change back through callbacks. The
 * only local state is password visibility and a provider-busy flag reported by
 * ProviderSignInButtons. The progress bar, the access-check error with its retry button, and the
 * lease message sit below the branch, so they can appear in either mode.
 */
package com.renlenia.app.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun NativeSignInScreen(
    client: ServerClient,
    identifier: String,
    onIdentifier: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    busy: Boolean,
    message: String,
    access: ServiceAccessState?,
    onSignIn: () -> Unit,
    onDone: (String) -> Unit,
    onOpenPage: (String) -> Unit,
    onRecoverPassword: () -> Unit,
    forcePasswordEntry: Boolean = false,
    onRecoveryDismiss: () -> Unit = {},
    autoProvider: String? = null,
    onAutoConsumed: () -> Unit = {},
    onSignOut: () -> Unit = {},
) {
    // Held with remember, so it survives recomposition but goes back to hidden when the screen
    // leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }
    // Set only through onBusyChange from ProviderSignInButtons. Merging it into effectiveBusy
    // locks the password form while a provider flow reports work.
    var providerBusy by remember { mutableStateOf(false) }
    val effectiveBusy = busy || providerBusy
    val passwordFocus = remember { FocusRequester() }
    // All three conditions must hold. A null access or lease, or a missing session cookie, gives
    // false. For example, after a recovery link sets forcePasswordEntry to true, the form is shown
    // even when the lease is authenticated.
    val hasSignedInSession = !forcePasswordEntry && access?.lease?.authenticated == true && client.sessionCookie() != null
    // The Button and the keyboard Done action share this flag, so neither can submit while busy or
    // with blank input. An identifier "a" with password " " gives false, because isNotBlank
    // rejects whitespace-only text.
    val canSubmitPassword = !effectiveBusy && identifier.isNotBlank() && password.isNotBlank()
    // BoxWithConstraints supplies maxHeight, the visible height after safe-drawing and keyboard
    // insets, which the inner column uses as its minimum height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // heightIn comes after verticalScroll, so the column is at least one viewport tall and
        // Arrangement.Center can centre short content. Taller content, for example when the
        // keyboard takes space, scrolls instead.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the form at 420dp on wide screens while filling narrower ones.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(52.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "М²",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The title follows the same mode switch as the body below.
                Text(
                    text = if (hasSignedInSession) "Доступ к аккаунту" else "Вход в ${ManagedBrand.name}",
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "Замеры, расчёты и документы в одном аккаунте.",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                if (hasSignedInSession) {
                    // A missing owner email renders as an empty line rather than hiding the row.
                    Text(
                        text = access?.lease?.ownerEmail.orEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                    Text("Вы уже вошли. Проверьте подключение и условия доступа к сервису.", style = MaterialTheme.typography.bodyMedium)
                    // Enabled only while access is not busy. It does not check busy or
                    // providerBusy.
                    Button(onClick = { access?.refresh() }, modifier = Modifier.fillMaxWidth(), enabled = access?.busy != true) { Text("Проверить доступ") }
                    // Relative paths are handed to onOpenPage, which resolves and opens them.
                    OutlinedButton(onClick = { onOpenPage("/access/") }, modifier = Modifier.fillMaxWidth()) { Text("Расчётная карта") }
                    TextButton(onClick = { onOpenPage("/accounts/data/") }, modifier = Modifier.fillMaxWidth()) { Text("Управление данными") }
                    // Sign-out is gated on the caller's busy flag only.
                    TextButton(onClick = onSignOut, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Выйти из аккаунта") }
                } else {
                // The Next key moves focus to the password field through passwordFocus. Input is
                // locked whenever effectiveBusy is true.
                OutlinedTextField(
                    value = identifier,
                    onValueChange = onIdentifier,
                    label = { Text("Почта или логин") },
                    placeholder = { Text("mail@example.com") },
                    singleLine = true,
                    enabled = !effectiveBusy,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                )
                // The focusRequester modifier attaches passwordFocus here, which the identifier
                // field's Next action needs. Done submits only when canSubmitPassword holds, so a
                // blank field or busy state makes the key do nothing.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPassword,
                    label = { Text("Пароль") },
                    singleLine = true,
                    enabled = !effectiveBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocus),
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (canSubmitPassword) onSignIn() }),
                    trailingIcon = {
                        TextButton(
                            onClick = { passwordVisible = !passwordVisible },
                            enabled = !effectiveBusy,
                        ) {
                            // The show/hide toggle flips local state only and is disabled while
                            // busy, like the fields.
                            Text(if (passwordVisible) "Скрыть" else "Показать", style = MaterialTheme.typography.labelSmall)
                        }
                    },
                )
                // Aligned to the end of the column, overriding the column's Start alignment.
                TextButton(
                    onClick = onRecoverPassword,
                    enabled = !effectiveBusy,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("Забыли пароль?")
                }
                // Shown only in forced password-entry mode. onRecoveryDismiss lets the caller
                // leave that mode, which can switch the screen back to the signed-in panel.
                if (forcePasswordEntry) {
                    Text("Войдите с новым паролем. Ссылка из письма не выполняет вход автоматически.", style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = onRecoveryDismiss) { Text("Скрыть восстановление") }
                }
                // Blank messages, including whitespace-only ones, are not shown.
                if (message.isNotBlank()) {
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                Button(
                    onClick = onSignIn,
                    enabled = canSubmitPassword,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                ) {
                    // The label reacts to busy alone, so a provider flow disables the button
                    // without changing its text.
                    Text(if (busy) "Входим…" else "Войти")
                }
                // Provider results go straight to onDone. The busy state comes back through
                // onBusyChange into providerBusy. autoProvider and onAutoConsumed are passed
                // through unchanged.
                ProviderSignInButtons(
                    client = client,
                    onSuccess = onDone,
                    link = false,
                    onOpenPage = onOpenPage,
                    autoProvider = autoProvider,
                    onAutoConsumed = onAutoConsumed,
                    onBusyChange = { providerBusy = it },
                )
                }
                // Shown for the caller's busy flag or an access check in progress, but not for
                // providerBusy alone.
                if (busy || access?.busy == true) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Blank errors are skipped. access is a parameter, so it is smart-cast inside the
                // let. Retry is disabled during any sign-in work or an access check in progress.
                access?.error?.takeIf { it.isNotBlank() }?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { access.refresh() }, enabled = !effectiveBusy && access?.busy != true) { Text("Повторить проверку") }
                }
                // The lease message appears only for an authenticated lease with non-blank text.
                access?.lease?.takeIf { it.authenticated }?.message?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
