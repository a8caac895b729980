/*
 * Loads the signed-in account in two sequential IO calls: the email is stored first, then the
 * companies. If the first call throws, companies are never fetched.
 */
package com.renlenia.app.server

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadAccount(
    client: ServerClient,
    userState: MutableState<String>,
    companiesState: MutableState<JSONObject>,
): String {
    val me = withContext(Dispatchers.IO) { fetchMe(client) }
    setUserEmail(userState, me.getString("email"))

    val companies = withContext(Dispatchers.IO) { fetchCompanies(client) }
    setCompanies(companiesState, companies)

    return ""
}
