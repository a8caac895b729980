/*
 * Exercises the per-owner sync bookkeeping under Robolectric: document ledger origin, base and
 * conflict records, the automatic-sync conflict queue, and the zip backup of local files. Ledgers
 * for different owners are expected to share one store per document, so fresh instances read the
 * values back.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRecordsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun documentLedgerKeepsOriginBaseAndConflictCopy() {
        val first = DocumentLedger(context, "owner-a")
        // The first claim sets the origin; owner-b claiming the same document later must leave
        // owner-a in place.
        first.claim("doc")
        DocumentLedger(context, "owner-b").claim("doc")
        assertEquals("owner-a", first.origin("doc"))
        // A deletion is marked for the owner the ledger names.
        assertTrue(LocalSyncRemovals.mark(context, "bom", "doc"))
        assertTrue(LocalSyncRemovals.hidden(context, "owner-a", "bom", "doc"))

        // A save by owner-b takes over the origin and stores revision 4 and h1 as a base that only
        // an owner-b ledger returns; through owner-a the base is null.
        DocumentLedger(context, "owner-b").save("doc", 4, "h1")
        assertEquals("owner-b", first.origin("doc"))
        assertNull(first.base("doc"))
        assertEquals(4, DocumentLedger(context, "owner-b").base("doc")!!.getInt("revision"))

        // conflict returns the stored copy only for the matching second argument h2; any other
        // value gives null, and clear removes the record.
        first.pending("doc", "h2", "copy")
        assertEquals("copy", first.conflict("doc", "h2"))
        assertNull(first.conflict("doc", "other"))
        first.clear("doc")
        assertNull(first.conflict("doc", "h2"))
        // The measurement ledger keeps its records apart.
        assertNull(MeasurementLedger(context, "owner-a").origin("doc"))
    }

    @Test
    fun resolvedConflictHandsTheDialogToTheNextOne() {
        val state = AutomaticSyncState(context, "owner-a")
        val first = SyncConflict("bom", "a", "A")
        val second = SyncConflict("timesheet", "b", "B")
        state.conflict(first); state.conflict(second)
        state.resolved(first)
        assertEquals(second, state.dialog)
        // A new state object for the same owner must still hold only the unresolved conflict, so
        // the queue is persisted rather than kept in memory.
        assertEquals(listOf(second), AutomaticSyncState(context, "owner-a").pending)
    }

    @Test
    fun backupHoldsTheLocalData() {
        File(context.filesDir, "renlenia_field/cards").mkdirs()
        File(context.filesDir, "renlenia_field/cards/a.csv").writeText("card")
        File(context.filesDir, "renlenia-timesheets-v1.properties").writeText("version=1")
        val out = ByteArrayOutputStream().also { LocalDataBackup.write(context, it) }
        val names = ZipInputStream(out.toByteArray().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(names.toString(), names.containsAll(listOf("renlenia_field/cards/a.csv", "renlenia-timesheets-v1.properties")))
    }
}
