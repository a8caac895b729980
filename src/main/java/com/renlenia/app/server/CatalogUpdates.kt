/*
 * Keeps downloaded catalogs under filesDir. Each payload is a file named by its SHA-256, and
 * active.json holds the signed envelope of the release in use. check() verifies a fetched envelope
 * and its payload, writes the payload first and only then replaces active.json. current()
 * re-verifies both the envelope and the payload on every call. catalogBytes() falls back to the
 * bundled asset only when no envelope is stored. pin() and pinned() keep separate
 * content-addressed copies with a "bom-" prefix.
 */
package com.renlenia.app.server

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.File

class CatalogUpdates(private val context: Context) {
    /**
     * Created up front so that AtomicFile writes always have a parent directory.
     */
    private val root = File(context.filesDir, "renlenia-updates").apply { mkdirs() }
    private val active = AtomicFile(File(root, "active.json"))
    private val verifier = SignedRelease(
        SignedRelease.base64("VxX9lxne+AQ8r6q9/NsjXkavAYXcOCj2OPvc1hWnAEQ="),
        2026101801,
        "057c80c1414efd6f9fa3ec7cdbb076210badcdb79c7eae0d5e26135f0d555a74"
    )

    private fun currentEnvelope(): ByteArray? = if (active.baseFile.exists()) active.readFully() else null
    /**
     * Returns null only when no envelope is stored. Otherwise the payload is read again each call,
     * so a missing payload file throws rather than yielding null.
     */
    fun current(): CatalogRelease? = currentEnvelope()?.let { verifier.catalog(it).also { release -> verifier.checkCatalog(release, File(root, "${release.sha256}.tsv").readBytes()) } }
    /**
     * An exception from current() is not caught, so the bundled asset is not used when a stored
     * release fails verification.
     */
    fun catalogBytes(): ByteArray = current()?.let { File(root, "${it.sha256}.tsv").readBytes() } ?: bundled()

    fun bundled(): ByteArray = context.assets.open("renlenia/catalog-v3.tsv").use { it.readBytes() }

    /**
     * Serialises concurrent checks so that two updates cannot interleave their payload and
     * envelope writes.
     */
    @Synchronized
    fun check(client: ServerClient): String {
        val envelope = client.get("/v1/latest.json")
        val release = verifier.catalog(envelope)
        val stored = currentEnvelope()
        val previous = stored?.let(verifier::catalog)
        // The same sequence is only accepted when the stored envelope is byte-identical
        SignedRelease.requireNewSequence(release.sequence, previous?.sequence ?: 0, stored != null && stored.contentEquals(envelope))
        // Nothing is downloaded here, but current() still re-checks the stored payload before the
        // method reports that nothing changed.
        if (previous?.sequence == release.sequence) {
            current()
            return "\u0423\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043a\u0430\u0442\u0430\u043b\u043e\u0433 ${release.version}, \u0432\u044b\u043f\u0443\u0441\u043a ${release.sequence}"
        }
        val catalog = client.get(release.path, release.size)
        verifier.checkCatalog(release, catalog)
        val payload = File(root, "${release.sha256}.tsv")
        // A file with this hash may already exist from an earlier check. It is reused only if its
        // bytes are identical.
        if (payload.exists()) require(payload.readBytes().contentEquals(catalog))
        else write(AtomicFile(payload), catalog)
        // The envelope is swapped last, so active.json only ever names a payload already on disk.
        write(active, envelope)
        ManagedBrand.profile.value = release.brand
        return "\u041a\u0430\u0442\u0430\u043b\u043e\u0433 ${release.version} \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d. \u041d\u043e\u0432\u0430\u044f \u0432\u0435\u0434\u043e\u043c\u043e\u0441\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u0435\u0433\u043e; \u0442\u0435\u043a\u0443\u0449\u0430\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442 \u043f\u0440\u0435\u0436\u043d\u0438\u0435 \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u043e\u0432.\n${release.changes}"
    }

    fun apk(client: ServerClient): ApkRelease {
        // Sets the verifier's androidApi to the running device's SDK level before each APK check.
        verifier.androidApi = Build.VERSION.SDK_INT
        return verifier.apk(client.get("/api/v1/app/latest/"))
    }

    /**
     * The returned hash is the key that pinned() later needs to read these bytes back.
     */
    fun pin(bytes: ByteArray): String {
        val sha = SignedRelease.sha256(bytes)
        val file = File(root, "bom-$sha.tsv")
        if (file.exists()) require(file.readBytes().contentEquals(bytes)) else write(AtomicFile(file), bytes)
        return sha
    }

    fun pinned(sha: String): ByteArray {
        // Allowing only 64 lowercase hex characters keeps sha from adding path separators to the
        // file name.
        require(sha.matches(Regex("[a-f0-9]{64}")))
        // Hashing the bytes again catches a file that changed after pin() wrote it.
        return File(root, "bom-$sha.tsv").readBytes().also { require(SignedRelease.sha256(it) == sha) { "\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u0432\u0435\u0434\u043e\u043c\u043e\u0441\u0442\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d" } }
    }

    private fun write(file: AtomicFile, bytes: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial temporary file and leaves the previous contents in
            // place, and the error is rethrown.
            file.failWrite(output)
            throw error
        }
    }
}
