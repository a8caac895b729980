/*
 * Checks SignedRelease using the build's release key. An envelope with a made-up signature is
 * refused for both catalog and app payloads, and a catalog's bytes must match its recorded
 * SHA-256. Release sequences must also move forward.
 */
package com.renlenia.app.server

import com.renlenia.app.BuildConfig
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.junit.Test

class SignedReleaseTest {
    private val verifier = SignedRelease(SignedRelease.base64(BuildConfig.RELEASE_PUBLIC_KEY), BuildConfig.VERSION_CODE, BuildConfig.APK_CERT_SHA256)

    @Test
    fun unsignedOrOlderReleasesAreRefused() {
        val payload = JSONObject().put("type", "catalog").put("sequence", 9).put("version", "v9").put("sha256", "0".repeat(64))
            .put("size", 1).put("records", 1).put("path", "/v1/catalog.tsv").put("brand", "pluszveno").toString().toByteArray()
        // The envelope pairs the payload with a fixed 64-byte signature.
        val envelope = JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(ByteArray(64) { 7 })).toString().toByteArray()
        assertThrows(IllegalArgumentException::class.java) { verifier.catalog(envelope) }
        assertThrows(IllegalArgumentException::class.java) { verifier.apk(envelope) }
        // The recorded hash is taken over the single byte 1.
        val release = CatalogRelease(9, "v9", SignedRelease.sha256(byteArrayOf(1)), 1, 1, "/v1/catalog.tsv", "renlenia", "")
        // The matching bytes pass; any other bytes are refused.
        verifier.checkCatalog(release, byteArrayOf(1))
        assertThrows(IllegalArgumentException::class.java) { verifier.checkCatalog(release, byteArrayOf(2)) }
        // A higher sequence passes, and an equal one passes only with the last flag set; a lower
        // one fails even with the flag set.
        SignedRelease.requireNewSequence(10, 9, false)
        SignedRelease.requireNewSequence(9, 9, true)
        assertThrows(IllegalArgumentException::class.java) { SignedRelease.requireNewSequence(9, 9, false) }
        assertThrows(IllegalArgumentException::class.java) { SignedRelease.requireNewSequence(8, 9, true) }
    }
}
