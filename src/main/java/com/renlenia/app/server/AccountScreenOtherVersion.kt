/*
 * Shows the account page. On first composition it takes the /account JSON from StartupCache or
 * fetches it from the server, and every card below reads its values from that one info object.
 * Buttons do one of three things: refetch /account, post a change and then refetch, or flip local
 * flags that show extra content. Most server actions go through the local run helper, which sets
 * loading and turns the block's returned string, or the exception message, into the status text at
 * the top. While loading is true, a centred spinner replaces the whole column.
 */
package com.renlenia.app.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renlenia.app.BuildConfig
import com.renlenia.app.bom.BomWorkspace
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps all screen state in remembered locals. info holds the last /account response and stays
 * null until the first load succeeds or a cached copy is found, so every read of it uses safe
 * calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(client: ServerClient, bomWorkspace: BomWorkspace, updates: CatalogUpdates) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var path by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<JSONObject?>(null) }
    var companiesOpen by remember { mutableStateOf(false) }
    var updateCatalog by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }

    // Runs a server request in the background; the returned text is shown as the status message.
    fun run(block: suspend () -> String) {
        // The status text is cleared before the block starts. loading is reset in finally, so the
        // spinner goes away on success and on failure. An exception with a null message falls back
        // to the fixed no-connection text.
        scope.launch {
            loading = true; error = ""
            try {
                error = block()
            } catch (e: Exception) {
                error = e.message ?: "Нет соединения с сервером"
            } finally { loading = false }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions. A cached /account entry is used as is and skips the network entirely.
    LaunchedEffect(Unit) {
        if (StartupCache.has("/account")) {
            info = StartupCache.load("/account"); return@LaunchedEffect
        }
        // StartupCache is cleared only on a cache miss. The fetched response is stored again under
        // the same key once the server reports ok = true.
        StartupCache.clear(); loading = true; error = ""
        try {
            val response = client.get("/account")
            // The body is parsed twice, once for the ok flag and once for info. A body that is not
            // JSON or has no ok key throws JSONException and ends in the generic server-error
            // text. When ok is false, info stays null.
            if (JSONObject(response).getBoolean("ok")) {
                info = JSONObject(response); StartupCache.save("/account", info)
            }
            else error = "Сервер вернул ошибку"
        } catch (e: IOException) {
            error = e.message ?: "Нет соединения с сервером"
        } catch (e: JSONException) {
            error = "Сервер вернул ошибку"
        } finally { loading = false }
    }
    Scaffold {
        // widthIn(max = 760.dp) comes before fillMaxWidth, so the content fills narrow screens but
        // stops at 760 dp on wider ones.
        Box(Modifier.fillMaxSize().padding(it).widthIn(max = 760.dp).fillMaxWidth().padding(16.dp)) {
            // loading is shared with run, so any action started through run replaces the whole
            // column with this spinner until it finishes.
            if (loading) CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            else {
                val account = info?.optJSONObject("account")
                val user = info?.optJSONObject("user")
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (error.isNotEmpty()) Text(error, color = androidx.compose.material3.MaterialTheme.colorScheme.error)
                    val requests = info?.optJSONArray("requests")
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Запросы организации")
                            val role = info?.optString("role")
                            // Example: with 2 requests and role admin, the first text is shown.
                            // With 2 requests and any other role, or no role at all, the second is
                            // shown. With an empty or missing array, the third is shown. A null
                            // role never matches the list.
                            Text(if ((requests?.length() ?: 0) > 0 && role in listOf("owner", "admin")) "Вы администратор: рассмотрите запрос и подтвердите или отклоните его." else if ((requests?.length() ?: 0) > 0) "У администраторов есть запросы на доступ к организации." else "Когда другой сотрудник запросит доступ к вашей организации, уведомление появится здесь.")
                            if (requests != null) for (i in 0 until requests.length()) {
                                val item = requests.getJSONObject(i)
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                        Text(item.getString("user"), style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                                        Text(item.getString("email"))
                                        Text("Путь не указан")
                                        // Approval runs outside run, so loading and the status
                                        // text stay untouched on success, and only IOException and
                                        // JSONException reach the status text. After the post,
                                        // ClientFeatures is reloaded and then /account is
                                        // refetched, so the list shows what the server returns
                                        // next.
                                        if (role in listOf("owner", "admin")) TextButton({
                                            scope.launch {
                                                try {
                                                    client.post("/access/requests/${item.getString("id")}/approve", JSONObject())
                                                    ClientFeatures.load(client)
                                                    info = JSONObject(client.get("/account"))
                                                }
                                                catch (e: IOException) { error = e.message ?: "Нет связи" }
                                                catch (e: JSONException) { error = e.message ?: "Сервер вернул ошибку" }
                                            }
                                        }) { Text("Принять") }
                                    }
                                }
                            }
                            if (role != "guest") TextButton({ path = "/access/" }) {
                                Text("Запросить доступ к организации")
                            }
                            // Refresh replaces info with the parsed response without reading its
                            // ok flag and without writing it to StartupCache. Returning an empty
                            // string clears the status text.
                            TextButton({ run { info = JSONObject(client.get("/account")); "" } }) { Text("Обновить") }
                        }
                    }
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Компания", style = MaterialTheme.typography.titleMedium)
                            Text(ClientFeatures.company.ifBlank { "Личный аккаунт" })
                            // The toggle happens inside the block after the fetch. The company
                            // list therefore opens or closes only if /account was fetched and
                            // parsed; on failure it keeps its state and the error is shown.
                            TextButton({
                                run {
                                    info = JSONObject(client.get("/account"))
                                    companiesOpen = !companiesOpen
                                    ""
                                }
                            }) {
                                Text("Сменить организацию")
                            }
                            if (companiesOpen) {
                                // The list comes from the info just fetched by the button above.
                                // Each entry is read for its code and name.
                                val companies = info?.getJSONArray("companies")
                                if (companies != null) for (i in 0 until companies.length()) {
                                    val item = companies.getJSONObject(i)
                                    TextButton({
                                        run {
                                            // Order matters here. The selection is posted first,
                                            // then ClientFeatures is reloaded, then /account is
                                            // fetched, so info reflects the state after the
                                            // switch.
                                            client.post("/account/company/select", JSONObject().put("companyCode", item.getString("code")))
                                            ClientFeatures.load(client); info = JSONObject(client.get("/account"))
                                            ""
                                        }
                                    }) { Text(item.getString("name")) }
                                }
                            }
                            val state = info?.optJSONObject("company")
                            if (state != null) {
                                // Any state other than the four known ones, including a missing
                                // key (which optString turns into an empty string), falls to the
                                // last branch. daysLeft reads as 0 when absent.
                                Text(when (state.optString("state")) { "trial" -> "Пробный период · осталось дней: ${state.optInt("daysLeft")}"; "pilot" -> "Пилотный доступ без срока"; "active" -> "Доступ активен"; "expired" -> "Срок доступа закончился · доступны просмотр и выгрузка"; else -> "Доступ пока не предоставлен" })
                                if (state.optString("state") == "trial") Text("Предоставлен автоматически при создании компании", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    Card {
                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // optString returns an empty string for a missing name, so the
                            // fallback text appears only when the user object itself is missing.
                            Text(user?.optString("name") ?: "Пользователь", style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
                            Text(if (account?.getString("type") == "company") "Организационная учётная запись" else "Личная учётная запись", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                            TextButton({ showInfo = !showInfo }) { Text("") }
                            if (showInfo) Text("Организационная учётная запись создаётся для компании из нашей общей базы данных. Персональная информация пользователей остаётся в приватной сети предприятия и недоступна весёлому медведю.", textAlign = TextAlign.Center)
                        }
                    }
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Данные аккаунта")
                            TextButton({ path = "/accounts/data/" }) { Text("Редактировать данные") }
                            TextButton({ path = "/accounts/phone/" }) { Text("Подтвердить номер телефона") }
                            TextButton({ detailsOpen = true }) { Text("Развернуть данные аккаунта") }
                            TextButton({ run { info = JSONObject(client.get("/account")); "" } }) { Text("Обновить данные") }
                            // Pretty-prints the whole response with an indent of two spaces. Once
                            // opened, it stays open for as long as this screen's remembered state
                            // lives.
                            if (detailsOpen) Text(info?.toString(2).orEmpty())
                        }
                    }
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Обновления")
                            Text("Обновляет файлы web/catalog на вашем устройстве из GitHub owned-hosted.")
                            TextButton({ updateCatalog = !updateCatalog }) { Text("Обновление каталога") }
                            if (updateCatalog)
                                // The string returned by updates.update becomes the status text,
                                // as with any other run block.
                                TextButton({ run { updates.update(bomWorkspace, client) } }) { Text("Проверить обновление с сервера") }
                            val appUpdates = LocalAppUpdate.current
                            TextButton({
                                // LocalAppUpdate can provide null, in which case this button does
                                // nothing. manual = true marks this as a check the user started.
                                appUpdates?.check(apkUpdateOnline(context), manual = true)
                            }) { Text("Проверить обновление") }
                            if (loading) CircularProgressIndicator(Modifier.size(24.dp))
                        }
                    }
                    // Logout also goes through run, so its returned string is shown as the status
                    // text and any failure appears at the top.
                    TextButton({ run { logout(context) } }) { Text("Выйти из аккаунта") }
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Версия сборки: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                            // IS_PLAY chooses which update source is described; the version name
                            // and code come from the build.
                            if (BuildConfig.IS_PLAY) Text("Обновления APK обслуживаются Google Play.") else Text("Обновления приходят с owned-hosted ресурса android-releases → Releases, затем проверяются кодом сборки и SHA-256.")
                        }
                    }
                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Text("Права аккаунта", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                            Text("Удалить аккаунт может только владелец. Действие необратимо.")
                            // Enabled only when role is exactly owner; a missing role reads as an
                            // empty string and keeps the button disabled. The button only opens
                            // the dialog below and sends nothing to the server.
                            OutlinedButton(onClick = { askDelete = true }, enabled = info?.optString("role") == "owner") { Text("Удалить аккаунт") }
                        }
                    }
                }
            }
        // Sits outside the loading branch, so the dialog can stay open while a spinner shows. It
        // has no confirm action, and dismissing it only clears askDelete.
        if (askDelete) AlertDialog(onDismissRequest = { askDelete = false }, confirmButton = {}, title = { Text("Аккаунт организации нельзя удалить с телефона") }, text = { Text("Аккаунты организаций удаляются на сервере администратором. Отправьте администратору запрос, если аккаунт организации больше не нужен.") })
        }
    }
}
