package com.exercise.setlog.update

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Checks of the release manifest and the downloaded APK.
 *
 * latest.json.sig holds the Base64 of an ECDSA P-256 / SHA-256 signature (DER) over the exact
 * bytes of latest.json; it is checked with the public key below.
 */
object UpdateVerifier {

    /** Public half of the release signing key (X.509 SubjectPublicKeyInfo, Base64). */
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE46urgcl/Zr+YeuxQrTKJ4+WiP5ujHRTr1j5aK08pLuIa7axyJV2NOauX7ggM7AIRdNVejG6yrXLiRwhnLmZdeg=="

    private val publicKey: PublicKey by lazy {
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun verifySignature(manifestBytes: ByteArray, signatureText: String): Boolean =
        try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(manifestBytes)
                verify(Base64.getDecoder().decode(signatureText.trim()))
            }
        } catch (e: IllegalArgumentException) {
            false // not Base64
        } catch (e: SignatureException) {
            false // not a DER-encoded ECDSA signature
        }

    fun parse(manifestBytes: ByteArray): ReleaseManifest =
        json.decodeFromString(ReleaseManifest.serializer(), manifestBytes.toString(Charsets.UTF_8))

    /** True if [release] is newer than [currentVersionCode] and runs on API level [sdkInt]. */
    fun isInstallableUpgrade(release: AndroidRelease?, currentVersionCode: Int, sdkInt: Int): Boolean =
        release != null && release.versionCode > currentVersionCode && sdkInt >= release.minSdk

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
