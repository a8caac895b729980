package com.renlenia.app.server

import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Envelope: {"payload": base64 JSON, "signature": base64 Ed25519 signature of the payload bytes}.
 */
class SignedRelease(publicKey: ByteArray, private val buildCode: Int, private val apkCertSha256: String) {
    var androidApi = 0
    /**
     * The raw key must be exactly 32 bytes. ED25519_PREFIX is put in front of it to build the
     * X509EncodedKeySpec input.
     */
    private val key = KeyFactory.getInstance("Ed25519")
        .generatePublic(X509EncodedKeySpec(ED25519_PREFIX + publicKey.also { require(it.size == 32) }))

    private fun payload(envelope: ByteArray, type: String): JSONObject {
        val outer = JSONObject(String(envelope, Charsets.UTF_8))
        // The signature is checked over the decoded payload bytes before any of them are parsed.
        val payload = base64(outer.getString("payload"))
        val valid = Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(payload)
            // A malformed or undecodable signature counts as invalid instead of throwing.
            runCatching { verify(base64(outer.getString("signature"))) }.getOrDefault(false)
        }
        require(valid) { "Подпись выпуска не прошла проверку" }
        // The type must match, so a signed payload of one kind is never accepted as another.
        return JSONObject(String(payload, Charsets.UTF_8)).also { require(it.getString("type") == type) }
    }

    fun catalog(envelope: ByteArray): CatalogRelease {
        val p = payload(envelope, "catalog")
        // A missing minimumBuild counts as 0.
        require(p.optInt("minimumBuild", 0) <= buildCode) { "Каталог требует обновить приложение" }
        return CatalogRelease(
            p.getLong("sequence"), p.getString("version"), p.getString("sha256"), p.getInt("size"),
            p.getInt("records"), p.getString("path"), p.getString("brand"), p.optString("changes"),
        )
    }

    fun checkCatalog(release: CatalogRelease, bytes: ByteArray) {
        // Both the size and the hash must match.
        require(bytes.size == release.size && sha256(bytes) == release.sha256) { "Каталог не прошёл проверку" }
    }

    fun apk(envelope: ByteArray): ApkRelease {
        val p = payload(envelope, "apk")
        // androidApi starts at 0, so unless it is set first, every release with minSdk above 0 is
        // refused.
        require(p.getInt("minSdk") <= androidApi) { "Обновление не поддерживает эту версию Android" }
        require(p.getString("certSha256") == apkCertSha256) { "Обновление подписано другим ключом" }
        return ApkRelease(p.getInt("code"), p.getString("version"), p.getString("path"), p.getString("sha256"), p.getInt("size"), p.optString("notes"))
    }

    companion object {
        private val ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

        fun base64(text: String): ByteArray = Base64.getDecoder().decode(text)

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun requireNewSequence(next: Long, previous: Long, sameEnvelope: Boolean) {
            // With previous 5, a next of 6 passes, a next of 5 passes only for the same envelope,
            // and a next of 4 is refused.
            require(next > previous || next == previous && sameEnvelope) { "Выпуск старее установленного" }
        }
    }
}
