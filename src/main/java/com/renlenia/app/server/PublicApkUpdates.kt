/*
 * Fetches release metadata and APK files over HTTPS from one fixed update host and checks both
 * before they are used. latest reads a size-capped response body into memory and hands it, with
 * the caller's Android API level, to the SignedRelease verifier, whose ApkRelease is returned.
 * download takes such a release and skips the network when the destination already matches it.
 * Otherwise it streams into a sibling .part file while counting and SHA-256 hashing the bytes, and
 * renames the file only after both checks agree. Every request goes through connection, which
 * admits just two path shapes and turns off redirects and caching.
 */
package com.renlenia.app.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class PublicApkUpdates(
    private val verifier: SignedRelease = SignedRelease(
        SignedRelease.base64("VxX9lxne+AQ8r6q9/NsjXkavAYXcOCj2OPvc1hWnAEQ="),
        2026101801,
        "057c80c1414efd6f9fa3ec7cdbb076210badcdb79c7eae0d5e26135f0d555a74",
    ),
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // Throws IllegalArgumentException when the status is not 200 or the body is over 131_072
    // bytes; the finally block disconnects on every path.
    fun latest(androidApi: Int): ApkRelease {
        val connection = connection("/api/v1/app/latest/")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("Проверка обновления временно недоступна")
            }
            // Rejects early on the declared Content-Length; a missing or unparsable header gives
            // -1 and passes, so the read loop below enforces the same cap on the bytes actually
            // received.
            if (connection.length() > 131_072) {
                throw IllegalArgumentException("Ответ сервера слишком большой")
            }
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing: with 131_000 bytes buffered and a read of 8192,
                    // 139_192 > 131_072 throws, so the buffer never exceeds the cap.
                    if (output.size() + read > 131_072) {
                        throw IllegalArgumentException("Ответ сервера слишком большой")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // The API level is stored on the shared verifier, so it has to be set before apk runs
            // on this body.
            verifier.androidApi = androidApi
            return verifier.apk(body)
        } finally {
            connection.disconnect()
        }
    }

    // ensureActive runs before each chunk and once after the loop, so a caller can abort by
    // throwing from it; the partial file is then deleted.
    fun download(release: ApkRelease, destination: File, ensureActive: () -> Unit = {}): File {
        // Size must be 1 to 104_857_600 bytes, the hash 64 lowercase hex digits, and the path must
        // name exactly that hash, tying the requested file to the expected digest.
        require(release.size in 1..100 * 1024 * 1024)
        require(release.sha256.matches(Regex("[a-f0-9]{64}")))
        require(release.path == "/downloads/${release.sha256}.apk")
        // An existing file with the same length and SHA-256 is returned without opening a
        // connection.
        if (matches(release, destination)) return destination
        destination.parentFile?.mkdirs()
        // A half-written download never sits at destination; only the rename below puts the bytes
        // there.
        val temporary = File(destination.parentFile, "${destination.name}.part")
        val connection = connection(release.path)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("Не удалось скачать обновление")
            }
            // A missing Content-Length (-1) is accepted, but a present one must equal release.size
            // exactly.
            if (connection.length() != -1L && connection.length() != release.size.toLong()) {
                throw IllegalArgumentException("Размер обновления изменился")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            connection.inputStream.use { input ->
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // Stops as soon as the server sends more than announced, e.g. 101 bytes
                        // for a size of 100, before the surplus is written.
                        if (downloaded > release.size) {
                            throw IllegalArgumentException("Размер обновления изменился")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            ensureActive()
            // The count comparison also catches a stream that ended early; hex() yields lowercase,
            // matching the format required above.
            if (downloaded != release.size.toLong() || digest.digest().hex() != release.sha256) {
                throw IllegalArgumentException("Файл обновления не прошёл проверку")
            }
            // renameTo reports failure by returning false, so it is raised here, and the catch
            // block then deletes the .part file.
            if (!temporary.renameTo(destination)) {
                throw IllegalStateException("Не удалось сохранить обновление")
            }
            return destination
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    // After the path check, require reads scheme, host and port back from the parsed URL; port -1
    // means no explicit port appears in it.
    private fun connection(path: String): HttpURLConnection {
        // Only the two known endpoints on the fixed host are allowed.
        require(path == "/api/v1/app/latest/" || path.matches(Regex("/downloads/[a-f0-9]{64}\\.apk")))
        val endpoint = URL("https://updates.example$path")
        require(
            endpoint.protocol == "https" &&
                endpoint.host == "updates.example" &&
                endpoint.port == -1,
        )
        return connect(endpoint).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
            // Redirects are not followed, so a 3xx reply shows up as a non-200 code and both
            // callers throw.
            instanceFollowRedirects = false
            useCaches = false
            // APK paths ask for the Android package type, the metadata path for JSON.
            setRequestProperty(
                "Accept",
                if (path.endsWith(".apk")) "application/vnd.android.package-archive"
                else "application/json",
            )
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("X-Renlenia-App-Version", "2026101801")
        }
    }

    companion object {
        /**
         * Returns -1 when the header is absent or not a number, which both callers read as unknown
         * length.
         */
        private fun HttpURLConnection.length(): Long =
            getHeaderField("Content-Length")?.toLongOrNull() ?: -1L

        /**
         * A missing file or wrong length returns false before any hashing; otherwise the whole
         * file is hashed in 64 KiB chunks and compared with release.sha256.
         */
        fun matches(release: ApkRelease, file: File): Boolean =
            file.isFile &&
                file.length() == release.size.toLong() &&
                MessageDigest.getInstance("SHA-256").run {
                    file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            update(buffer, 0, read)
                        }
                    }
                    digest().hex() == release.sha256
                }

        /**
         * Masking with 0xff maps signed bytes to 0..255, so -1 becomes "ff" and 10 becomes "0a";
         * two digits per byte give 64 characters for a SHA-256 digest.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
