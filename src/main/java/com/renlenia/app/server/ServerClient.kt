/*
 * Talks to one fixed HTTPS backend for the app, holding a cookie jar, a CSRF token and a session
 * stored in SessionVault. Every call goes through request or multipart into exchange. Exchange
 * builds the URL from a path, attaches cookies and scoped headers, and posts a body when one is
 * given. It then keeps selected Set-Cookie values and turns error statuses into exceptions. Login
 * flows fetch a CSRF token with a GET, POST the credentials or poll, then store the new session
 * cookie in the vault, which is loaded again at construction. A 401 on any call wipes the vault,
 * jar and token and fires AccessSignals.
 */
package com.renlenia.app.server

import android.content.Context
import com.renlenia.app.field.FieldMedia
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ServerClient(context: Context) {
    /**
     * Stores the session cookie across restarts: read at init, written after a successful login,
     * cleared on 401, logout and clearSession.
     */
    private val vault = SessionVault(context)
    /**
     * Holds the browser login in progress; pollBrowser accepts a finished poll only if its id and
     * token still match this store.
     */
    private val browserLogin = BrowserLoginStore(context)
    /**
     * Insertion-ordered jar sent as one Cookie header; exchange only ever adds the session and
     * CSRF cookies to it.
     */
    private val cookies = linkedMapOf<String, String>()
    /**
     * Volatile so a value bound on one thread is seen by exchange running on another.
     */
    @Volatile private var measurementOwner: String? = null
    @Volatile private var documentCompany: String? = null
    /**
     * Sent as X-CSRFToken on every POST; when empty, most posting methods first fetch one from the
     * csrf endpoint.
     */
    var csrf = ""
        private set

    init {
        // Restores a stored session so calls after a restart are authenticated without logging in
        // again.
        vault.read()?.let { cookies["renlenia_session"] = it }
    }

    fun bindMeasurementOwner(id: String) {
        // Round-tripping through UUID accepts only the canonical lowercase form: an uppercase id
        // parses but prints lowercase, so the comparison fails; unparsable text throws from
        // fromString.
        require(UUID.fromString(id).toString() == id)
        measurementOwner = id
    }

    fun bindDocumentCompany(workspaceId: String?) {
        // A null workspace becomes the literal personal, so document paths still carry a company
        // header.
        documentCompany = workspaceId ?: "personal"
    }

    fun sessionCookie(): String? = cookies["renlenia_session"]

    val baseUrl = "https://app.service.example"
    fun nativeUrl(path: String) = "$baseUrl$path"

    fun get(path: String, maxBytes: Int = 128 * 1024): ByteArray =
        request(path, null, maxBytes)

    /**
     * A null body leaves writeBody null, which exchange treats as a GET; a JSON body is encoded
     * once so its byte count can fix the streaming length.
     */
    private fun request(path: String, body: JSONObject?, maxBytes: Int): ByteArray {
        val bytes = body?.toString()?.toByteArray()
        return exchange(path, maxBytes, "application/json", bytes?.size?.toLong(),
            bytes?.let { data -> { output: OutputStream -> output.write(data) } }, null)
    }

    /**
     * Synchronized so requests run one at a time over the shared jar and token. With destination
     * null the body is returned as bytes; otherwise it streams into the file and an empty array is
     * returned.
     */
    @Synchronized private fun exchange(
        path: String,
        maxBytes: Int,
        contentType: String,
        contentLength: Long?,
        writeBody: ((java.io.OutputStream) -> Unit)?,
        destination: File?,
    ): ByteArray {
        // Only host-relative paths are allowed, since the path is appended straight after the host
        // string.
        require(path.startsWith("/") && !path.startsWith("//") && !path.contains('\\'))
        val endpoint = URL("https://app.service.example$path")
        // The path must not be able to redirect the request to another host or port.
        require(endpoint.protocol == "https" && endpoint.host == "app.service.example" && endpoint.port == -1)
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            // With redirects off, a 3xx response falls into the non-2xx branch below and becomes a
            // ServerHttpError.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Referer", "https://app.service.example/")
            connection.setRequestProperty("X-Renlenia-App-Version", "2026101801")
            // The company header covers only the documents subtree, while the owner header below
            // covers all personal paths, so document calls carry both.
            if (path.startsWith("/api/v1/personal/documents/")) {
                documentCompany?.let { connection.setRequestProperty("X-Renlenia-Company", it) }
            }
            if (path.startsWith("/api/v1/personal/")) {
                measurementOwner?.let { connection.setRequestProperty("X-Renlenia-Sync-Owner", it) }
            }
            if (cookies.isNotEmpty()) {
                connection.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
            if (writeBody != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setRequestProperty("X-CSRFToken", csrf)
                // Both request and multipart pass a length; only a body writer given without one
                // would use the default streaming mode.
                contentLength?.let { connection.setFixedLengthStreamingMode(it) }
                connection.outputStream.use(writeBody)
            }
            // Reading the code sends the request; cookies are harvested before any status check,
            // so error responses can still refresh them.
            val code = connection.responseCode
            // Only the session and CSRF cookies are kept, and only with plain alphanumeric values.
            connection.headerFields.filterKeys { it?.equals("Set-Cookie", true) == true }
                .values.flatten().forEach { header ->
                val pair = header.substringBefore(';')
                // For a header session=abc123; Path=/ the name is session and the value abc123; a
                // missing value gives an empty string, which fails the pattern below.
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                // A value with any other character is ignored and the previous cookie stays in the
                // jar.
                if (name in setOf("renlenia_session", "csrftoken") && value.matches(Regex("[A-Za-z0-9]+"))) {
                    cookies[name] = value
                }
            }
            // error throws IllegalStateException: the login path gets a bad-credentials message,
            // all others a sign-in-again message.
            if (code == 401) {
                vault.clear(); cookies.clear(); csrf = ""
                AccessSignals.changed()
                error(if (path == "/api/v1/auth/login/")
                    "Не удалось войти. Проверьте телефон или почту и пароль." +
                        " После повторных попыток подождите несколько минут."
                else "Войдите в аккаунт снова")
            }
            if (code !in 200..299) {
                // Any failure reading or parsing the error body yields null, leaving only the
                // status-based fallback text.
                val json = try {
                    connection.errorStream?.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
                } catch (_: Throwable) { null }
                // The server message is capped at 500 characters; when blank, a text chosen by
                // status (403, 404, 429 or generic) is used.
                val server = json?.optString("message").orEmpty().take(500)
                val errorCode = json?.optString("error").orEmpty()
                throw ServerHttpError(code, server.ifBlank {
                    when (code) { 403 -> "Нет доступа. Проверьте вход и права на объект"
                        404 -> "Объект недоступен или выпуск ещё не опубликован"
                        429 -> "Слишком много попыток. Повторите позже"
                        else -> "Сервер вернул ошибку $code" } }, errorCode)
            }
            // A missing or non-numeric Content-Length becomes -1 and passes; the read loop then
            // enforces the limit itself.
            val declared = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            require(declared <= maxBytes) { "Ответ сервера слишком большой" }
            return connection.inputStream.use { input ->
                val target = destination ?: return ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing: with the 128 KiB default, the chunk that would
                        // pass 131072 bytes throws, so the caller never receives a truncated body.
                        require(output.size() + read <= maxBytes)
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
                target.outputStream().use { output -> FieldMedia.copyLimited(input, output, maxBytes.toLong()) }
                byteArrayOf()
            }
        } catch (error: IOException) {
            throw IllegalStateException("Нет связи с сервером. Проверьте интернет или повторите после его запуска.", error)
        } finally {
            // Runs on success and on every exception path, so no connection is left open.
            connection.disconnect()
        }
    }

    /**
     * The GET stores a token and CSRF cookie, the POST sets the session cookie, which is
     * persisted; requireNotNull throws if none arrived. The profile comes from a third call to me.
     */
    @Synchronized fun login(identifier: String, password: String): JSONObject {
        csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        val body = JSONObject().put("email", identifier.trim()).put("password", password)
        csrf = JSONObject(request("/api/v1/auth/login/", body, 128 * 1024).toString(Charsets.UTF_8)).getString("csrfToken")
        vault.write(requireNotNull(sessionCookie()))
        return me()
    }

    @Synchronized fun adoptBrowserSession(cookie: String): JSONObject {
        // Accepts 16 to 128 ASCII letters or digits, the same alphabet exchange keeps from
        // Set-Cookie.
        require(cookie.matches(Regex("[A-Za-z0-9]{16,128}")))
        cookies["renlenia_session"] = cookie
        csrf = ""
        // The vault is written only after me succeeds; a 401 from me clears the jar instead.
        return me().also { vault.write(cookie) }
    }

    @Synchronized fun clearSession() {
        // Local only: no server call is made, unlike logout.
        browserLogin.clear()
        vault.clear(); cookies.clear(); csrf = ""
    }
    fun me(): JSONObject = JSONObject(get("/api/v1/me/").toString(Charsets.UTF_8))

    @Synchronized fun requestPasswordReset(email: String) {
        csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        val response = JSONObject(request(
            "/api/v1/auth/password-reset/",
            JSONObject().put("email", email.trim()),
            128 * 1024,
        ).toString(Charsets.UTF_8))
        // Any response without status requested throws IllegalStateException.
        check(response.optString("status") == "requested") {
            "Не удалось подтвердить запрос. Повторите позже."
        }
    }

    fun authOptions(): JSONObject = JSONObject(get("/api/v1/auth/options/").toString(Charsets.UTF_8))

    /**
     * Always refreshes the CSRF token before starting; link adds the flag only when true.
     */
    fun beginBrowser(provider: String, link: Boolean = false): JSONObject {
        require(provider == "yandex" || provider == "vk")
        csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        val body = JSONObject().put("provider", provider)
        if (link) body.put("link", true)
        val started = request("/api/v1/auth/browser/start/", body, 128 * 1024)
        return JSONObject(started.toString(Charsets.UTF_8))
    }

    @Synchronized fun pollBrowser(id: String, token: String): JSONObject {
        // A poll resumed after the app was recreated holds no token yet.
        if (csrf.isEmpty()) csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        // Kept so a finished poll belonging to a cancelled login can be undone, restoring whatever
        // session existed before.
        val previousSession = sessionCookie()
        val polled = JSONObject(request(
            "/api/v1/auth/browser/poll/",
            JSONObject().put("id", id).put("poll_token", token),
            128 * 1024,
        ).toString(Charsets.UTF_8))
        if (polled.optString("status") == "done") {
            val active = browserLogin.read()
            // On mismatch the new session is dropped: with no earlier session everything is
            // cleared, otherwise the old cookie comes back. The CancellationException tells the
            // caller the login was abandoned.
            if (active?.id != id || active.token != token) {
                if (previousSession == null) {
                    vault.clear(); cookies.clear(); csrf = ""
                } else {
                    cookies["renlenia_session"] = previousSession
                    csrf = polled.getString("csrfToken")
                }
                throw CancellationException("Вход отменён")
            }
            csrf = polled.getString("csrfToken")
            vault.write(requireNotNull(sessionCookie()))
        }
        return polled
    }

    /**
     * The measurement goes as the file part and the archive as the archive part.
     */
    @Synchronized fun attachMeasurement(projectId: String, name: String, file: File, archive: File) =
        upload(projectId, name, "measurement", file, archive)

    @Synchronized fun attachFile(projectId: String, name: String, file: File) =
        upload(projectId, name, "file", file, null)

    fun startCompanyTrial(id: String): JSONObject {
        if (csrf.isEmpty()) csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        // An empty JSON object is posted; responses up to 1 MiB are accepted.
        return JSONObject(request("/api/v1/app/companies/$id/trial/", JSONObject(), 1024 * 1024).toString(Charsets.UTF_8))
    }

    fun selectCompany(id: String): JSONObject {
        if (csrf.isEmpty()) csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        return JSONObject(request("/api/v1/app/company/", JSONObject().put("workspaceId", id), 1024 * 1024).toString(Charsets.UTF_8))
    }

    fun personalDocuments(): JSONObject = JSONObject(get("/api/v1/personal/documents/", 1024 * 1024).toString(Charsets.UTF_8))
    fun personalDocument(id: String, revision: Int): JSONObject =
        JSONObject(get("/api/v1/personal/documents/$id/?revision=$revision", 20 * 1024 * 1024).toString(Charsets.UTF_8))
    /**
     * The id and title are read from the document; getString throws if either is missing.
     */
    @Synchronized fun savePersonalDocument(document: JSONObject, revision: Int, file: File): JSONObject =
        multipart("/api/v1/personal/documents/${document.getString("id")}/snapshot/", mapOf(
            "name" to document.getString("title"),
            "revision" to revision.toString(),
        ), file, null)

    fun personalMeasurements(): JSONObject =
        JSONObject(get("/api/v1/personal/measurements/", 1024 * 1024).toString(Charsets.UTF_8))

    /**
     * A GET with no body streams up to 50 MiB into destination; revision must be at least 1 here.
     */
    fun personalArchive(id: String, revision: Int, destination: File) {
        require(UUID.fromString(id).toString() == id && revision > 0)
        exchange("/api/v1/personal/measurements/$id/archive/?revision=$revision",
            50 * 1024 * 1024, "application/json", null, null, destination)
    }

    @Synchronized fun savePersonalMeasurement(
        localId: String,
        name: String,
        revision: Int,
        file: File,
        archive: File,
    ): JSONObject {
        // Unlike personalArchive, revision 0 is allowed when saving.
        require(UUID.fromString(localId).toString() == localId && revision >= 0)
        return multipart("/api/v1/personal/measurements/$localId/snapshot/", mapOf(
            "name" to name.take(180),
            "revision" to revision.toString(),
        ), file, archive)
    }

    private fun upload(projectId: String, name: String, kind: String, first: File, second: File?): JSONObject {
        // Names are cut to 180 characters, matching savePersonalMeasurement.
        require(UUID.fromString(projectId).toString() == projectId)
        return multipart("/api/v1/projects/$projectId/attachments/", mapOf(
            "kind" to kind,
            "name" to name.take(180),
        ), first, second)
    }

    private fun multipart(path: String, fields: Map<String, String>, first: File, second: File?): JSONObject {
        val files = listOfNotNull(first, second)
        // Each file must exist and be non-empty, and together at most 50 MiB: 30 MiB plus 21 MiB
        // is rejected.
        require(files.all { it.isFile && it.length() > 0L } && files.sumOf { it.length() } <= 50L * 1024 * 1024) {
            "Замер больше 50 МБ или файл пустой"
        }
        if (csrf.isEmpty()) csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
        // A random boundary makes it unlikely to appear inside the uploaded bytes.
        val boundary = "Renlenia${UUID.randomUUID().toString().replace("-", "")}"
        fun bytes(value: String) = value.toByteArray()
        val prefix = bytes(fields.entries.joinToString("") { entry ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"${entry.key}\"\r\n\r\n${entry.value}\r\n"
        })
        val headers = files.mapIndexed { index, part ->
            val fieldName = if (index == 0) "file" else "archive"
            // Quotes and line breaks in the name would break the quoted header, so each becomes an
            // underscore.
            val filename = part.name.replace('"', '_').replace('\r', '_').replace('\n', '_')
            bytes("--$boundary\r\nContent-Disposition: form-data; name=\"$fieldName\"; " +
                "filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n")
        }
        val suffix = bytes("--$boundary--\r\n")
        // Fixed-length streaming needs the exact body size: parts, file contents and the CRLF after each file.
        val length = prefix.size.toLong() + suffix.size + headers.sumOf { it.size.toLong() } + files.sumOf { it.length() + 2 }
        // Example: a 60-byte field prefix, one 70-byte part header, a 1000-byte file and a 30-byte
        // suffix give 60 + 30 + 70 + 1002 = 1162.
        val response = exchange(path, 128 * 1024, "multipart/form-data; boundary=$boundary", length, { output ->
            output.write(prefix)
            files.forEachIndexed { index, part ->
                output.write(headers[index])
                // Streams the file directly so large uploads are not held in memory.
                FileInputStream(part).use { it.copyTo(output) }
                output.write(bytes("\r\n"))
            }
            output.write(suffix)
        }, null)
        return JSONObject(response.toString(Charsets.UTF_8))
    }

    @Synchronized fun logout() {
        // If the server call fails, the finally block still wipes local state and the exception
        // still reaches the caller.
        try {
            if (csrf.isEmpty()) csrf = JSONObject(get("/api/v1/csrf/").toString(Charsets.UTF_8)).getString("csrfToken")
            request("/api/v1/auth/logout/", JSONObject(), 128 * 1024)
        } finally {
            browserLogin.clear()
            vault.clear(); cookies.clear(); csrf = ""
        }
    }
}
