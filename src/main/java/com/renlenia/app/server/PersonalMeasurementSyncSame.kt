/*
 * Reports whether a local document matches server record m: its updated value is raised to at
 * least m's sourceUpdated, then fingerprinted and compared.
 */
package com.renlenia.app.server

import com.renlenia.app.field.FieldDocument
import com.renlenia.app.field.FieldWorkspace
import org.json.JSONObject

internal suspend fun isPersonalMeasurementSame(workspace: FieldWorkspace, document: FieldDocument, m: JSONObject) =
    PersonalMeasurementSync.fingerprint(
        workspace,
        document.copy(updated = maxOf(document.updated, m.getLong("sourceUpdated"))),
    ) == m.optString("fingerprint")
