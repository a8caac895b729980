/*
 * Shows a password-recovery form that checks an email address, hands it to a suspending request
 * callback and reports the outcome in a card. Tapping the button or pressing Done on the keyboard
 * goes through request(), which validates the address, sets busy, and launches the callback in the
 * composition's coroutine scope. The callback's result sets the sent, error, fieldError,
 * unavailable and cooldown state, and the layout reads that state to choose its headings, messages
 * and button label. Two effects run on the side: one moves focus back to the field after a
 * rejected address, and one counts the cooldown down by one each second.
 */
package com.renlenia.app.server

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PasswordRecoveryScreen(
    initialEmail: String,
    onRequest: suspend (String) -> Unit,
    onBack: (String) -> Unit,
    onWebFallback: () -> Unit = {},
) {
    var email by rememberSaveable { mutableStateOf(initialEmail.takeIf { '@' in it }.orEmpty()) }
    // The email, sent and cooldown values are saveable and survive recreation, while the error,
    // busy, fieldError and unavailable flags below are only remembered and start over.
    var sent by rememberSaveable { mutableStateOf(false) }
    var cooldown by rememberSaveable { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var fieldError by remember { mutableStateOf(false) }
    var unavailable by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    fun request() {
        // The button is disabled in both cases, but the keyboard's Done action also calls here, so
        // the same guard has to be checked again.
        if (busy || cooldown > 0) return
        val normalized = email.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(normalized).matches()) {
            error = "Укажите почту аккаунта, например name@example.ru"; fieldError = true
            focus.requestFocus()
            return
        }
        // Results of the previous attempt are cleared before the launch, so stale messages or the
        // web link don't stay visible while the new request runs.
        busy = true; error = ""; fieldError = false; unavailable = false
        // A CancellationException from onRequest is rethrown rather than shown, so cancelling the
        // scope does not produce a network error message.
        scope.launch {
            try {
                onRequest(normalized)
                sent = true
                // A successful request blocks a repeat for 60 seconds.
                cooldown = 60
            } catch (error: CancellationException) { throw error
            } catch (e: Exception) {
                error = when {
                    e is ServerHttpError && e.status == 404 -> "Сервер пока не поддерживает этот способ. Можно получить письмо через браузер."
                    // A ServerHttpError with a null message yields "", which the isNotBlank check
                    // later hides entirely.
                    e is ServerHttpError -> e.message ?: ""
                    else -> "Не удалось связаться с сервером. Проверьте интернет и повторите."
                }
                // Only a 400 marks the field as wrong, and only a 404 shows the browser fallback
                // button.
                fieldError = e is ServerHttpError && e.status == 400
                unavailable = e is ServerHttpError && e.status == 404
                // A 429 sets a 300-tick cooldown, which the ticking effect below turns into five
                // minutes.
                if (e is ServerHttpError && e.status == 429) cooldown = 300
            } finally { busy = false }
        }
    }
    // The field is disabled while busy, so focus is requested once busy turns false in the finally
    // block, which is after a 400 has set fieldError.
    LaunchedEffect(fieldError, busy) {
        if (fieldError && !busy) focus.requestFocus()
    }
    // One tick per run; each decrement changes the key and restarts the effect.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }
    // System back passes the trimmed email, the same as the back button at the end of the card.
    BackHandler { onBack(email.trim()) }

    // The column's minimum height is set to the available maxHeight, so the card stays vertically
    // centred yet can still scroll when the keyboard's inset leaves too little room.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Card(Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(if (sent) "Проверьте почту" else "Восстановить пароль", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        if (sent) "Если аккаунт с этой почтой существует, мы отправили ссылку. Проверьте также папку «Спам»." else "Пришлём ссылку на почту аккаунта. Новый пароль задаётся по ссылке из письма.",
                    )
                    // Any edit clears the error and returns the screen from the sent state to the
                    // request state, but it does not clear a running cooldown.
                    OutlinedTextField(
                        email,
                        {
                            email = it
                            fieldError = false
                            error = ""
                            if (sent) sent = false
                        },
                        Modifier.fillMaxWidth().focusRequester(focus).testTag("recovery_email"),
                        enabled = !busy,
                        label = accountEmailLabel,
                        isError = fieldError,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { request() }),
                    )
                    if (error.isNotBlank()) Text(error, Modifier.testTag("recovery_error"), color = MaterialTheme.colorScheme.error)
                    if (unavailable) TextButton(onClick = onWebFallback) { Text("Получить письмо через браузер") }
                    if (sent) {
                        Text(
                            "После изменения пароля нажмите «Вернуться в приложение» или откройте Меролад и войдите новым паролем.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The label is chosen in priority order: busy, then the remaining cooldown
                    // seconds, then the sent wording, then the default.
                    Button(
                        ::request,
                        Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("recovery_request"),
                        enabled = !busy && cooldown == 0,
                    ) { Text(if (busy) "Отправляем…" else if (cooldown > 0) "Повторить через $cooldown с" else if (sent) "Отправить ещё раз" else "Получить письмо") }
                    if (busy) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    TextButton({ onBack(email.trim()) }, Modifier.fillMaxWidth().testTag("recovery_back")) {
                        Text("Вернуться в приложение")
                    }
                }
            }
        }
    }
}
