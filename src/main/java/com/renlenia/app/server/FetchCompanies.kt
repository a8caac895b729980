/*
 * Fetches the company list as JSON, reading at most 1 MiB of response.
 */
package com.renlenia.app.server

import org.json.JSONObject

internal const val COMPANIES_BUDGET = 1024 * 1024

internal fun fetchCompanies(client: ServerClient): JSONObject =
    JSONObject(String(client.get("/api/v1/app/company/", COMPANIES_BUDGET), Charsets.UTF_8))
