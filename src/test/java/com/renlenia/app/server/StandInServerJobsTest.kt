/*
 * Runs the app's server jobs through ServerClient against a local HTTPS server on port 443,
 * started once per class from stubs/StandInServer.java with its seeded data. The tests sign in
 * through AccountScreen, request a password reset, resume a browser sign-in, sync cards, bom and
 * timesheets, and attach a card to a project. Results are checked both on screen and by asking the
 * server directly. Workspaces are built fresh for each test, and wipe clears local data while
 * keeping the session, so a sync run downloads into an empty store.
 */
package com.renlenia.app.server

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renlenia.app.bom.AmountUnit
import com.renlenia.app.bom.BomRow
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.field.FieldExport
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.timesheet.TimesheetRules
import com.renlenia.app.timesheet.TimesheetWorkspace
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The server jobs through ServerClient against stubs/StandInServer.java, reached through pom's argLine settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [PdfDocumentShadow::class])
class StandInServerJobsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so it is read only after the rule has launched the activity.
     */
    private val context: Context get() = compose.activity.applicationContext

    /**
     * Polls for up to 30 s and pumps the main looper between checks, so work resumed there runs;
     * on timeout check throws IllegalStateException.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < until); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
    /**
     * Matches the text anywhere inside a node, for messages that have more text around them.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Each workspace gets its own scope on the immediate main dispatcher and is loaded before use.
     * The bom workspace must report ready, or the check fails with its error.
     */
    private fun newBom() = BomWorkspace(context, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)).also { runBlocking { it.load() }; check(it.ready) { it.error } }
    private fun newTimes() = TimesheetWorkspace(context, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)).also { runBlocking { it.load() } }
    private fun newField(): FieldWorkspace {
        // A process singleton: each phone (test or cleared store) starts from a fresh one.
        FieldWorkspace::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Returns only after loading has finished.
        return FieldWorkspace.get(context).also { await { it.ready } }
    }
    /** The phone's local data is gone; the session stays. */
    private fun wipe() {
        // Clears every file under filesDir and these four preference files; each commit must
        // report success.
        context.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        listOf("renlenia_bom_v1", "renlenia_document_sync_v1", "renlenia_measurement_sync_v2", "renlenia_local_sync_removals_v1")
            .forEach { check(context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()) }
    }

    @Test
    fun signsInChecksUpdatesAndSignsOut() {
        val appUpdates = AppUpdateState()
        // A validated network; without it the app check reports no internet and asks nothing.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Built before composing, so the screen works on loaded workspaces.
        val bom = newBom(); val field = newField(); val times = newTimes()
        // The update state is provided here so the test can read its offer afterwards.
        compose.setContent { CompositionLocalProvider(LocalAppUpdates provides appUpdates) { AccountScreen(bom, field, times) } }
        compose.onNodeWithText("Логин или почта").performTextInput("master")
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        // A wrong password first, to see the failure message.
        compose.onNodeWithText("Войти").performClick()
        waitFor("Не удалось войти. Проверьте телефон или почту и пароль.")
        // The password is replaced, not appended to, with the correct one.
        compose.onNodeWithText("Пароль").performTextReplacement("master-pass")
        compose.onNodeWithText("Войти").performClick()
        // The account's address appears once sign-in succeeds.
        waitFor("master@example.com")
        // Neither a catalog nor an app release is published on the stand-in.
        compose.onNodeWithText("Сервис и каталоги").performScrollTo().performClick()
        compose.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        waitFor("Объект недоступен или выпуск ещё не опубликован")
        compose.onNodeWithText("Проверить приложение").performScrollTo().performClick()
        waitFor("Не удалось проверить обновление. Повторите позже.")
        // The failed app check leaves no update offer behind.
        assertNull(appUpdates.offer)
        compose.onNodeWithText("Больше действий").performScrollTo().performClick()
        compose.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitFor("Вы вышли из аккаунта")
        compose.onNodeWithText("Войти").assertExists()
        // Signing out also removes the stored session cookie.
        assertNull(ServerClient(context).sessionCookie())
    }

    @Test
    fun requestsPasswordResetMail() {
        val bom = newBom(); val field = newField(); val times = newTimes()
        compose.setContent { AccountScreen(bom, field, times) }
        compose.onNodeWithText("Забыли пароль?").performScrollTo().performClick()
        compose.onNodeWithTag("recovery_email").performTextInput("worker@example.com")
        compose.onNodeWithTag("recovery_request").performClick()
        waitFor("Проверьте почту")
        // Asks the server which reset requests it has recorded.
        val resets = JSONObject(String(ServerClient(context).get("/stand-in/password-resets/"))).getJSONArray("items")
        assertTrue((0 until resets.length()).any { resets.getJSONObject(it).getString("email") == "worker@example.com" })
    }

    @Test
    fun providerSignInResumesStoredAttemptAfterScreenIsRecreated() {
        val bom = newBom(); val field = newField(); val times = newTimes()
        // Turning this off and on removes and then recreates the screen.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) AccountScreen(bom, field, times) }
        waitFor("Войти через Яндекс")
        compose.onNodeWithText("Войти через Яндекс").performScrollTo().performClick()
        compose.waitUntil(30_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The started intent's data is the sign-in page address.
        val page = shadowOf(compose.activity).nextStartedActivity.dataString
        // The activity is recreated while the browser is in front: the running poll goes with the screen.
        shown = false; compose.waitForIdle(); shown = true
        // The page is fetched directly rather than through a browser.
        URL(page).readBytes()
        // The return signal carries the id of the attempt that was stored before the screen went
        // away.
        BrowserLoginSignals.returned("renlenia://auth/return/${BrowserLoginStore(context).read()!!.id}/")
        waitFor("master@example.com")
        // A completed attempt is removed from storage.
        assertNull(BrowserLoginStore(context).read())
    }

    @Test
    fun cardSyncUploadsDownloadsIntoClearedStoreAndKeepsConflictCopy() {
        val client = ServerClient(context)
        // The login reply gives the owner id that is passed to every sync run.
        val owner = client.login("worker", "worker-pass").getString("id")
        val bom = newBom()
        var field = newField()
        // Runs one sync for the selected card ids with a no-op progress callback. It reads the
        // current field, so reassigning field redirects later runs.
        fun sync(vararg selected: String) = runBlocking { PersonalMeasurementSync.run(context, client, field, bom, owner, selected.toSet()) {} }
        val card = field.create("Рама стенда")
        // Syncs only after the card has been written and no save is still running.
        await { field.saved(card.id) && !field.saving(card.id) }
        assertTrue(sync(card.id).startsWith("Отправлено: 1 · получено: 0"))

        // Same session, empty store: the card can come back only from the server.
        wipe(); field = newField()
        assertTrue(sync().startsWith("Отправлено: 0 · получено: 1"))
        val local = field.document(card.id)!!
        assertEquals("Рама стенда", local.title)

        // Another phone saves revision 2 while this one edits the card.
        val office = local.copy(title = "Рама (офис)")
        // Puts the office copy on the server together with its PDF and zip exports.
        client.savePersonalMeasurement(card.id, office.title, 1, FieldExport.pdf(context, field.store, office, bom.catalog), FieldExport.zip(context, field.store, office))
        // The local edit is saved before syncing.
        field.update(card.id) { it.copy(note = "Правка на объекте") }
        await { field.saved(card.id) && !field.saving(card.id) }
        // The first run pushes the copy, then may not replace the local card; the retry pushes the copy again on its revision.
        assertTrue(runCatching { runBlocking { PersonalMeasurementSync.run(context, client, field, bom, owner, setOf(card.id), allowDownload = { false }) {} } }.isFailure)
        // The retry then succeeds and reports one conflict copy.
        assertTrue(sync(card.id).contains("Конфликтных копий: 1"))
        // The server's title wins on the card, while the local note survives in the copy named
        // with the conflict suffix.
        assertEquals("Рама (офис)", field.document(card.id)!!.title)
        assertEquals("Правка на объекте", field.documents.single { it.title == "Рама стенда · конфликт" }.note)
    }

    @Test
    fun bomAndTimesheetSyncUploadDownloadIntoClearedStoreAndKeepConflictCopy() {
        val client = ServerClient(context)
        // Here the login uses the account's e-mail form.
        val owner = client.login("master@example.com", "master-pass").getString("id")
        var bom = newBom()
        var times = newTimes()
        // Passes sendBom through to PersonalDocumentSync.run with a no-op progress callback.
        fun sync(sendBom: Boolean = true) = runBlocking { PersonalDocumentSync.run(context, client, bom, times, owner, sendBom, true) {} }
        val bomId = bom.documentId
        bom.updateRows(listOf(BomRow("pipe-10704-57x3.5", 10.0, AmountUnit.M)))
        val sheet = TimesheetRules.create("Участок 1", 2025, 3, listOf("Иванов"))
        times.add(sheet)
        // Syncs only once the bom has no writes in flight and the timesheets have nothing pending
        // or unsaved.
        await { bom.writes == 0 && times.pending == 0 && !times.dirty }
        // Two documents: the bom and the sheet.
        assertTrue(sync().startsWith("Отправлено: 2 · получено: 0"))

        wipe(); bom = newBom(); times = newTimes()
        assertTrue(sync().startsWith("Отправлено: 0 · получено: 2"))
        assertEquals(listOf(sheet), times.sheets)
        // The downloaded bom under the same id still holds the pipe row.
        assertTrue(bom.personal.read(bomId)!!.getString("rowsCsv").contains("pipe-10704-57x3.5"))

        // Another phone saves revision 2 of the timesheet while this one renames it.
        val office = DocumentCodec.encode(sheet.copy(title = "Участок 1 (офис)"))
        // Saves the renamed sheet on the server directly, with its JSON written to a cache file
        // for the upload.
        client.savePersonalDocument(office, 1, File(context.cacheDir, "office.json").apply { writeText(office.toString()) })
        times.update(sheet.copy(title = "Участок 1 (объект)"))
        await { times.pending == 0 && !times.dirty }
        // The first run uploads the copy, then may not replace the local sheet; the retry sends the copy again on its revision.
        assertTrue(runCatching { runBlocking { PersonalDocumentSync.run(context, client, bom, times, owner, false, true, allowDownload = { _, _ -> false }) {} } }.isFailure)
        // The retry succeeds and reports one conflict copy.
        assertTrue(sync(sendBom = false).contains("конфликтных копий: 1"))
        // Both titles survive: the server's title on the sheet, and the local rename as a conflict
        // copy.
        assertEquals(setOf("Участок 1 (офис)", "Участок 1 (объект) · конфликт"), times.sheets.map { it.title }.toSet())
    }

    @Test
    fun attachesCardToProject() {
        val client = ServerClient(context)
        client.login("master@example.com", "master-pass")
        val bom = newBom(); val field = newField()
        val card = field.create("Узел крепления")
        await { field.saved(card.id) && !field.saving(card.id) }
        var closed = false
        // onClose sets the flag the test waits on.
        compose.setContent { ProjectMeasurementDialog(field, bom, documentId = card.id, onClose = { closed = true }) }
        waitFor("Объект: Выберите объект")
        compose.onNodeWithText("Объект: Выберите объект").performClick()
        // "Склад" allows files only, so it is not offered for measurements.
        compose.onNodeWithText("Склад", substring = true).assertDoesNotExist()
        // Picks a project by its displayed name.
        compose.onNodeWithText("Котельная · Монтаж-Север", substring = true).performClick()
        compose.onNodeWithText("Прикрепить").performClick()
        compose.waitUntil(30_000) { closed }
        // Reads the project's attachments back from the server by its seeded id.
        val items = JSONObject(String(client.get("/api/v1/projects/bbbbbbbb-bbbb-4bbb-8bbb-bbbbbbbbbbbb/attachments/"))).getJSONArray("items")
        val attached = (0 until items.length()).map { items.getJSONObject(it) }.single { it.getString("name") == "Узел крепления" }
        // The card is attached as a measurement.
        assertEquals("measurement", attached.getString("kind"))
    }

    companion object {
        /**
         * The server process shared by every test in the class.
         */
        private var server: Process? = null

        /** Starts the stand-in with the key store that pom's stand-in-files step made beside the trust store. */
        @BeforeClass @JvmStatic fun startStandIn() {
            // The key store and the log sit in the trust store's directory, which is taken from
            // the JVM property.
            val dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
            val log = File(dir, "server.log")
            // Refuses to start while something already accepts connections on 443, because the
            // tests would then talk to it.
            check(runCatching { Socket("127.0.0.1", 443).close() }.isFailure) { "Port 443 is taken: stop the other stand-in server first" }
            // Launches the server source file with the current JVM's java binary and sends its
            // output to server.log; the exit-with-parent flag is passed as well.
            val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StandInServer.java",
                "--keystore", File(dir, "server.p12").path, "--storepass", "stand-in-pass", "--data", "stubs/stand-in-data.txt", "--exit-with-parent")
                .redirectErrorStream(true).redirectOutput(log).start()
            server = process
            val until = System.currentTimeMillis() + 60_000
            // Polls the port every 200 ms for up to 60 s. If the process dies or time runs out,
            // the check fails with the server log as its message.
            while (true) try {
                Socket("127.0.0.1", 443).close(); break
            } catch (e: IOException) {
                check(process.isAlive && System.currentTimeMillis() < until) { log.readText() }
                Thread.sleep(200)
            }
        }

        /**
         * Destroys the server and waits for it to exit.
         */
        @AfterClass @JvmStatic fun stopStandIn() { server?.destroy(); server?.waitFor() }
    }
}

/** Robolectric has no PdfDocument natives; with the legacy canvas this lets the card exports write a minimal PDF. */
@Implements(PdfDocument::class)
class PdfDocumentShadow {
    /**
     * A fixed document handle, which the other natives here ignore.
     */
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(document: Long) {}
    /**
     * Ignores the page data and writes only a PDF header and end marker.
     */
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
    @Implementation fun nativeClose(document: Long) {}

    companion object {
        // A canvas handle the legacy Canvas shadow knows, as a raster canvas gets.
        @Implementation @JvmStatic fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.java).apply { isAccessible = true }.invoke(null, 0L) as Long
    }
}
