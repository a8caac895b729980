/*
 * Selects a company on the server, then closes the company menu, calls AccessSignals.changed and
 * returns a fixed message.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun chooseCompany(
    client: ServerClient,
    company: JSONObject,
    companyMenu: MutableState<Boolean>,
): String {
    // A missing "id" throws before the menu closes.
    withContext(Dispatchers.IO) { client.selectCompany(company.getString("id")) }
    setCompanyMenuOpen(companyMenu, false)
    AccessSignals.changed()
    return "Компания выбрана"
}
