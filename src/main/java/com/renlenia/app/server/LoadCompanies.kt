/*
 * Fetches the company list on the IO dispatcher, stores it and flips the company menu's open
 * state.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadCompanies(
    client: ServerClient,
    companies: MutableState<JSONObject>,
    companyMenu: MutableState<Boolean>,
): String {
    val loaded = withContext(Dispatchers.IO) {
        JSONObject(String(client.get("/api/v1/app/company/", COMPANIES_BUDGET), Charsets.UTF_8))
    }
    setCompanies(companies, loaded)
    // Toggles rather than opens, so calling again closes the menu.
    setCompanyMenuOpen(companyMenu, !isCompanyMenuOpen(companyMenu))
    return ""
}
