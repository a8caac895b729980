/*
 * AccountScreen renders exactly one view, picked in this order: the workspace-only work area,
 * password recovery, an embedded web page for webPath, the native entry sign-in, or the
 * profile/sign-in column. Its state lives in remember and rememberSaveable holders. Some holders
 * are passed whole to helpers such as loginAccount, loadAccount, chooseCompany and signOutTask, so
 * those helpers can write results back into the screen. Every server action goes through run,
 * which shares one busy flag and one message line. The file also defines shared label lambdas for
 * button and title slots.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.timesheet.TimesheetWorkspace

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Builds the sign-in, password recovery and account views and their state.
@Composable
fun AccountScreen(bom: BomWorkspace, field: FieldWorkspace, times: TimesheetWorkspace, onTool: (String) -> Unit = {}, entry: Boolean = false, access: ServiceAccessState? = null, workspaceOnly: Boolean = false, recoveryReturn: Boolean = false) {
    val context = LocalContext.current
    // Both objects are built once while the screen stays in composition, and they take the
    // application context rather than the activity. This means later server calls and catalog
    // updates reuse the same instances across recompositions.
    val client = remember { ServerClient(context.applicationContext) }
    val updates = remember { CatalogUpdates(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // The identifier is saveable, so it survives recreation, but the password is only remembered
    // and comes back empty. The raw state holders are kept because loginAccount needs writable
    // holders, not values.
    val identifierState = rememberSaveable { mutableStateOf("") }; val passwordState = remember { mutableStateOf("") }; var identifier by identifierState; var password by passwordState
    // In entry mode the user starts blank. Otherwise it comes from the lease owner e-mail, falling
    // back to blank when access, the lease or the e-mail is null.
    val userState = remember { mutableStateOf(if (entry) "" else access?.lease?.ownerEmail ?: "") }; var user by userState; val messageState = remember { mutableStateOf("") }; var message by messageState
    // A non-null webPath replaces the whole screen with a WorkArea for that path. providerMessage
    // carries notices from provider sign-in pages back into the entry screen or the password
    // dialog.
    var providerMessage by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; var webPath by remember { mutableStateOf<String?>(null) }
    // companies starts as an empty JSONObject, so the ready-company list below stays empty until
    // the user refreshes it.
    val companiesState = remember { mutableStateOf(JSONObject()) }; var companies by companiesState; val showCompaniesState = remember { mutableStateOf(false) }; var showCompanies by showCompaniesState; var showMore by remember { mutableStateOf(false) }; var showActions by remember { mutableStateOf(false) }; var showQr by remember { mutableStateOf(false) }; var showSetPassword by remember { mutableStateOf(false) }
    // recovering is saveable, so a rotation during password recovery keeps the user on the
    // recovery view.
    val appUpdate = LocalAppUpdates.current; var recovering by rememberSaveable { mutableStateOf(false) }
    // Runs a server call in the screen scope, showing progress and putting failures into the message line.
    fun run(block: suspend () -> Unit) { scope.launch { busy = true; message = ""; try { block() } catch (e: Exception) { message = e.message ?: e.toString() } finally { busy = false } } }
    // This early return happens before any LaunchedEffect is composed, so session restore never
    // runs in workspace-only mode. Going back from the work area sends the user to the "home"
    // tool.
    if (workspaceOnly) { WorkArea(client, field, bom, "/workspace/", { onTool("home") }, onTool); return }
    // Restores the session only when a cookie is already stored and the screen is not returning
    // from password recovery. The shown name is the account's e-mail.
    LaunchedEffect(Unit) { if (!recoveryReturn && client.sessionCookie() != null) run { loadAccount(client, userState, companiesState) } }
    // The effect runs on first composition and again whenever the recovery revision changes. It
    // only resets anything when the screen was opened as a recovery return: recovery closes, any
    // web page closes, and the password and message are cleared.
    LaunchedEffect(PasswordRecoverySignals.revision) { if (recoveryReturn) { recovering = false; webPath = null; password = ""; message = "" } }
    // Both callbacks store the identifier the user typed, so the sign-in field keeps it
    // afterwards. The reset request itself runs on the IO dispatcher, and the trailing lambda
    // hands off to openPasswordReset with the context.
    if (recovering) { PasswordRecoveryScreen(identifier, { identifier = it; withContext(Dispatchers.IO) { sendPasswordReset(client, it) } }, { identifier = it; recovering = false }) { openPasswordReset(context) }; return }
    // An open web page outranks both entry and profile views. Closing it just clears webPath,
    // while picking a tool clears it and forwards the tool only outside entry mode.
    webPath?.let { path ->
        WorkArea(client, field, bom, path, { webPath = null }, { tool -> webPath = null; if (!entry) onTool(tool) }) { notice ->
            webPath = null
            // The notice routes by mode: in entry mode it is shown on the native sign-in screen,
            // otherwise it opens the set-password dialog.
            if (entry) providerMessage = notice else showSetPassword = true
        }
        return
    }
    // Entry mode hands everything to NativeSignInScreen. Because run catches exceptions, a failing
    // loginAccount skips the success text and shows the error instead; sign-out clears the user.
    if (entry) { NativeSignInScreen(client, identifier, { identifier = it }, password, { password = it }, busy, message, access, { run { loginAccount(client, identifierState, passwordState, userState); message = "Вход выполнен." } }, { user = it }, { webPath = it }, { recovering = true }, recoveryReturn, { consumeRecovery() }, providerMessage, { providerMessage = null }) { run { signOutTask({ user = "" }, client, messageState) } }; return }
    if (showQr) RenleniaQrDialog { showQr = false }
    // Inside the dialog, a provider page notice goes into providerMessage and is shown right here
    // instead of opening a web page. A successful provider sign-in sets the user and closes the
    // dialog.
    if (showSetPassword) AlertDialog(onDismissRequest = { showSetPassword = false }, confirmButton = { TextButton({ showSetPassword = false }) { Text("Закрыть") } }, title = { Text("Пароль не установлен") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Ссылка действует ограниченное время и позволяет задать новый пароль без передачи вашего аккаунта третьим сервисам."); providerMessage?.takeIf { it.isNotBlank() }?.let { Text(it) }; ProviderSignInButtons(client, { user = it; showSetPassword = false }, onOpenPage = { providerMessage = it }) } })
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        if (entry) { Text(ManagedBrand.name, style = MaterialTheme.typography.titleLarge); Text("Войдите в Меролад", style = MaterialTheme.typography.headlineMedium); Text("Замеры, расчёты, материалы и работа — в одном аккаунте.") } else ToolHeading("Профиль", "account")
        // The profile block needs a non-blank user. Signing out or a failed restore leaves the
        // user blank, which brings back the sign-in form in the else branch.
        if (!entry && user.isNotBlank()) {
            // Only companies with bank_ready true are listed, sorted by lowercase name, so "b" and
            // "A" show as "A", then "b". Choosing one sets the message from chooseCompany's
            // result, and refresh swaps in a new list fetched on IO.
            Text(user, style = MaterialTheme.typography.titleMedium); Card(Modifier.fillMaxWidth()) { val readyCompanies = companies?.optJSONArray("companies")?.let { all -> (0 until all.length()).mapNotNull { all.optJSONObject(it) }.filter { it.optBoolean("bank_ready") }.sortedBy { it.optString("name").lowercase() } } ?: emptyList(); Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { TextButton({ showCompanies = !showCompanies }) { Text(if (showCompanies) "Скрыть список компаний" else "Посмотреть список компаний") }; if (showCompanies) { if (readyCompanies.isEmpty()) Text("Нажмите, чтобы обновить — в списке пока нет компаний с реквизитами.") else readyCompanies.forEach { company -> TextButton({ run { message = chooseCompany(client, company, showCompaniesState) } }, enabled = !busy) { Text(company.optString("name")) } }; TextButton({ run { companies = withContext(Dispatchers.IO) { fetchCompanies(client) } } }, enabled = !busy) { Text("Обновить список") } } } }
            OutlinedButton({ showActions = !showActions }, Modifier.fillMaxWidth()) { Text("Больше действий") }
            // Recovery codes and two-factor setup open as server pages in the embedded view. The
            // sign-out success text is set only after signOutTask returns without throwing.
            if (showActions) { TextButton({ webPath = "/account/recovery" }) { Text("Показать коды восстановления") }; TextButton({ webPath = "/account/mfa/setup" }) { Text("Настроить двухфакторную защиту") }; TextButton({ showSetPassword = true }) { Text("Задать или обновить пароль") }; TextButton({ run { signOutTask({ user = "" }, client, messageState); message = "Вы вышли из аккаунта ${ManagedBrand.name}." } }) { Text("Выйти из аккаунта") } }
            OutlinedButton({ showMore = !showMore }, Modifier.fillMaxWidth()) { Text("Сервис и каталоги") }
            // The app update check skips run and uses the shared appUpdate object instead. It is
            // disabled while that object is absent or already checking, and reports through its
            // own manualMessage rather than the message line.
            if (showMore) { Text("managed-v24.22", style = MaterialTheme.typography.bodySmall); TextButton({ run { message = updateCheckAndApply(bom, updates, client) } }, enabled = !busy) { Text("Проверить обновления") }; TextButton({ appUpdate?.check(apkUpdateOnline(context), manual = true) }, enabled = !busy && appUpdate != null && !appUpdate.checking) { Text("Проверить приложение") }; appUpdate?.manualMessage?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }; TextButton({ run { PushAlerts.sendTest(context); message = "Контрольное уведомление отправлено." } }) { Text("Проверить уведомления") }; TextButton({ run { message = shareBackup(context) } }, enabled = !busy, content = saveBackupLabel) }
            TextButton({ showQr = true }) { Text("Связать телефон по QR-коду") }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // The lease message appears only for an authenticated lease with non-blank text.
            if (access != null && access.lease?.authenticated == true && !access.lease?.message.isNullOrBlank()) Text(access.lease!!.message)
            if (access != null && !access.error.isNullOrBlank()) Text(access.error, color = MaterialTheme.colorScheme.error)
            OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Логин или почта") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // The button stays disabled while either field is blank.
            Button({ run { loginAccount(client, identifierState, passwordState, userState); message = "Вход выполнен." } }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy && identifier.isNotBlank() && password.isNotBlank()) { Text("Войти") }
            ProviderSignInButtons(client, { user = it }, onOpenPage = { webPath = it })
            TextButton({ recovering = true }, enabled = !busy) { Text("Забыли пароль?") }
            // Retry is offered after an access error or whenever a session cookie is stored. It is
            // disabled while access reports busy.
            if (!access?.error.isNullOrBlank() || client.sessionCookie() != null) OutlinedButton({ access?.retry() }, enabled = access?.busy != true) { Text("Повторить") }
            // Progress shows for both this screen's own calls and the access state's own work.
            if (busy || access?.busy == true) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Continue sets user from the session's e-mail.
            if (access?.lease?.authenticated == true && client.sessionCookie() != null) { TextButton({ webPath = "/account/" }) { Text("Открыть аккаунт") }; TextButton({ run { user = withContext(Dispatchers.IO) { fetchMe(client) }.getString("email") } }) { Text("Продолжить") } }
        }
        // One message line serves every action; run clears it when each action starts.
        if (message.isNotBlank()) Text(message)
    }
}

/**
 * Labels with a RowScope receiver fit the content slots of Button and TextButton.
 * loginMethodsTitle has no receiver, so it suits plain slots such as a dialog title.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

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

/**
 * Passed directly as the content of the backup button in the service section above.
 */
internal val saveBackupLabel: @Composable RowScope.() -> Unit = { Text("Сохранить копию данных") }

internal val qrCodesLabel: @Composable RowScope.() -> Unit = { Text("QR-коды сайта и скачивания") }

internal val refreshLabel: @Composable RowScope.() -> Unit = { Text("Обновить") }

internal val measureFromPhoneLabel: @Composable RowScope.() -> Unit = { Text("+ Замер с телефона") }

internal val addFileLabel: @Composable RowScope.() -> Unit = { Text("+ Файл") }
