/*
 * Wraps Compose MutableState reads and writes in small named helpers and builds the account
 * screen's event handlers on top of them. Text and flag states come from the two factory
 * functions. The handlers then change the panel, menu, expanded, notice and error states. Sign-in
 * and sign-out pass their work to runAction, which uses a shared busy flag to drop a request made
 * while another is running. Handlers that store an account email follow it with
 * AccessSignals.changed().
 */
package com.renlenia.app.server

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun ignoreText(it: String) = Unit

internal fun createTextState() = mutableStateOf("")

internal fun emailValue(state: MutableState<String>) = state.value

internal fun passwordValue(state: MutableState<String>) = state.value

private fun confirmValue(state: MutableState<String>) = state.value

private fun nameValue(state: MutableState<String>) = state.value

private fun messageValue(state: MutableState<String?>) = state.value

private fun busyValue(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noticeValue(state: MutableState<String?>) = state.value

private fun accountJson(state: MutableState<JSONObject?>) = state.value

internal fun checkedValue(state: MutableState<Boolean>) = state.value

internal fun setChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dialogOpenValue(state: MutableState<Boolean>) = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sheetOpenValue(state: MutableState<Boolean>) = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun menuOpenValue(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun panelOpenValue(state: MutableState<Boolean>) = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlagState() = mutableStateOf(false)

private fun expandedValue(state: MutableState<Boolean>) = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs one action at a time and shows its result, or its error message, in the message state.
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    action: suspend () -> String,
) {
    // The busy check and the write that sets busy both happen before the launch. A second call
    // made while the coroutine is still running returns here and starts nothing.
    if (busyValue(busy)) return
    setBusy(busy, true)
    // Clearing the message first keeps an earlier action's result from staying visible while this
    // one runs.
    setMessage(message, "")
    scope.launch {
        try {
            setMessage(message, action())
        } catch (exception: CancellationException) {
            // Cancellation is rethrown, not caught by the general handler below. A cancelled scope
            // therefore ends the coroutine instead of writing the exception text into the message.
            throw exception
        } catch (exception: Exception) {
            // An exception without a message yields the empty string, the same text set before
            // launch.
            setMessage(message, exception.message ?: "")
        } finally {
            // This runs on success, failure and cancellation alike, so busy is always reset and
            // later actions are not blocked.
            setBusy(busy, false)
        }
    }
}

internal fun openOverview(function: (String) -> Unit) {
    function("overview")
}

internal fun submitEmail(
    field: MutableState<String>,
    expanded: MutableState<Boolean>,
    email: String,
) {
    setEmail(field, email)
    // The field is written before the expanded flag closes, so it already holds the chosen email
    // when the expanded content disappears.
    setExpanded(expanded, false)
}

internal fun openPasswordReset(context: Context) {
    // The page opens in whichever app handles ACTION_VIEW for this URL, and the intent carries no
    // extra flags.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/accounts/password-reset/")))
}

internal fun clearNotice(notice: MutableState<String?>) {
    setNotice(notice, null)
}

internal fun onFieldSubmitted(
    invalid: Boolean,
    submit: (String) -> Unit,
    notice: MutableState<String?>,
    email: String,
) {
    setNotice(notice, null)
    // The notice is cleared on every submit, even an invalid one. The submit callback runs only
    // when the input is valid.
    if (!invalid) submit(email)
}

internal fun onCodeSubmitted(
    invalid: Boolean,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    panel: MutableState<Boolean>,
    code: String,
) {
    setNotice(notice, null)
    setError(error, code)
    // The notice and error are updated whatever the validity, but the panel opens only for valid
    // input.
    if (!invalid) setPanelOpen(panel, true)
}

internal fun updateEmailField(field: MutableState<String>, value: String) {
    setEmail(field, value)
}

internal fun updatePasswordField(field: MutableState<String>, value: String) {
    setPassword(field, value)
}

internal fun onSignInRequested(
    client: ServerClient,
    account: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // The string returned by the sign-in work, or the exception message, ends up in notice. The
    // shared busy flag ignores repeat taps while the request runs.
    runAction(scope, busy, notice) { loginAccount(client, email, password, account) }
}

internal fun onRecoveryCompleted(account: MutableState<String>, email: String) {
    setRecoveryEmail(account, email)
    // The email is stored first, then the pending recovery is consumed, and only then are access
    // listeners notified, so they see the new email.
    PasswordRecoverySignals.consume()
    AccessSignals.changed()
}

internal fun onNoticeChanged(field: MutableState<String?>, value: String) {
    setNotice(field, value)
}

internal fun expandPanel(panel: MutableState<Boolean>) {
    setExpanded(panel, true)
}

internal fun consumeRecovery() {
    PasswordRecoverySignals.consume()
}

internal fun clearError(field: MutableState<String?>) {
    setError(field, null)
}

internal fun onSignOutRequested(
    context: Context,
    client: ServerClient,
    account: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // This uses the same busy gate and notice handling as sign-in.
    runAction(scope, busy, notice) { logoutAccount(context, client, account) }
}

internal fun collapseMenu(menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
}

internal fun collapsePanel(panel: MutableState<Boolean>) {
    setPanelOpen(panel, false)
}

internal fun closePanel(panel: MutableState<Boolean>) {
    // This does the same as collapsePanel.
    setPanelOpen(panel, false)
}

@Composable
private fun DismissButton(panel: MutableState<Boolean>) {
    TextButton(onClick = { closePanel(panel) }, content = closeLabel)
}

@Composable
private fun ProviderSection(
    client: ServerClient,
    error: MutableState<String?>,
    email: MutableState<String>,
    panel: MutableState<Boolean>,
) {
    // Reading the state here makes ProviderSection recompose when the error changes. The buttons
    // receive it as a plain nullable string.
    val message = messageValue(error)
    ProviderSignInButtons(
        client,
        { value: String ->
            setRecoveryEmail(email, value)
            // After a provider returns an email, the panel closes before access listeners are told
            // of the change.
            setPanelOpen(panel, false)
            AccessSignals.changed()
        },
        true,
        error = message,
        onErrorDismissed = { setError(error, null) },
    )
}

internal fun onAccountEmailChanged(account: MutableState<String>, email: String) {
    setRecoveryEmail(account, email)
    AccessSignals.changed()
}

internal fun refreshAccess(state: ServiceAccessState?) {
    // With a null state this call does nothing.
    state?.refresh()
}
