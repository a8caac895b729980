/*
 * After a save, claims the ids of the ready field documents, timesheets and BOM documents for the
 * owner through the two ledgers. It then waits 900 ms and asks for an automatic sync.
 */
package com.renlenia.app.server

import android.content.Context
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.timesheet.TimesheetWorkspace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun claimAfterSave(
    field: FieldWorkspace,
    context: Context,
    state: AutomaticSyncState,
    times: TimesheetWorkspace,
    bom: BomWorkspace,
) {
    try {
        if (field.ready) {
            MeasurementLedger(context, state.owner).apply { field.documents.forEach { claim(it.id) } }
        }
        DocumentLedger(context, state.owner).apply {
            if (times.ready) times.sheets.forEach { claim(it.id) }
            if (bom.ready) {
                bom.savedDocuments
                    .filterNot { it.first == bom.documentId }
                    .forEach { claim(it.first) }
                if (bom.rows.isNotEmpty() || bom.packages.isNotEmpty()) claim(bom.documentId)
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        state.message = "Не удалось сохранить привязку данных к аккаунту"
    }
    delay(900)
    state.request()
}
