package com.exercise.setlog.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-app updater for direct installs.
 *
 * Lifecycle: [check] publishes a [State]. If a release newer than this build
 * exists, the UI decides when to prompt (see [shouldPrompt], respecting a
 * prior "Not now") and calls [install], which downloads the verified APK
 * with progress and hands it to the system package installer through a
 * [PackageInstaller] session.
 *
 * Security model:
 *  - The manifest's signature is verified before it is parsed.
 *  - The APK is checked against the signed manifest: its size is hard-capped
 *    during download and its SHA-256 must match exactly.
 */
object AppUpdater {

    val currentVersionName: String
        get() = "0.1.0"

    val enabled: Boolean = true

    const val DOWNLOAD_BASE_URL = "https://updates.example/downloads/"
    // The system property setlog.update.baseUrl points the check at another server (the stand-in
    // release server in stubs/); without it the default base URL is used.
    private val MANIFEST_URL
        get() = System.getProperty("setlog.update.baseUrl", DOWNLOAD_BASE_URL) + "latest.json"

    sealed interface State {
        /** Nothing checked this session. */
        data object Idle : State
        data object Checking : State
        /** Checked successfully; no signed-valid upgrade exists for this device. */
        data class UpToDate(val checkedAtMs: Long) : State
        data class Available(val release: AndroidRelease, val notes: String) : State
        data class Downloading(val release: AndroidRelease, val progress: Float) : State
        /** Session committed; waiting for the user to confirm in the system UI. */
        data class WaitingForConfirmation(val release: AndroidRelease) : State
        /** Needs the one-time "install unknown apps" grant before installing. */
        data class NeedsInstallPermission(
            val release: AndroidRelease,
            val notes: String,
        ) : State
        data class Failed(
            val message: String,
            val release: AndroidRelease? = null,
            val notes: String = "",
        ) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val checkMutex = Mutex()
    private val installMutex = Mutex()

    /**
     * Fetch and verify the signed manifest. Returns the release if an
     * upgrade is available for this device, publishing the result to
     * [state]. Returns null on "up to date", when [enabled] is off, or on
     * failure (published to [state]).
     */
    suspend fun check(context: Context): AndroidRelease? {
        checkMutex.withLock {
            if (!enabled) return null
            // An in-flight install keeps ownership of state.
            val current = _state.value
            // A download already owns the state, so its release is returned as is and no new check
            // starts.
            if (current is State.Downloading) return current.release
            // Once the session is committed, a check leaves the state alone and reports no
            // upgrade.
            if (current is State.WaitingForConfirmation) return null
            _state.value = State.Checking
            return try {
                val manifestBytes = withContext(Dispatchers.IO) {
                    // The manifest is capped at 64 KiB and the signature at 1 KiB. Going over
                    // either throws, and the catch below turns that into Failed.
                    fetchBytes(MANIFEST_URL, maxBytes = 64 * 1024)
                }
                val signatureText = withContext(Dispatchers.IO) {
                    String(fetchBytes("$MANIFEST_URL.sig", maxBytes = 1024), Charsets.US_ASCII)
                }
                // Parsing only runs on bytes whose signature has checked out. A bad signature
                // publishes Failed with no release attached.
                if (!UpdateVerifier.verifySignature(manifestBytes, signatureText)) {
                    val failed = State.Failed("Update manifest signature is invalid")
                    _state.value = failed
                    return null
                }
                val release = UpdateVerifier.parse(manifestBytes)
                val android = release.android
                if (UpdateVerifier.isInstallableUpgrade(
                        android,
                        1,
                        Build.VERSION.SDK_INT,
                    )
                ) {
                    // The non-null assertion depends on isInstallableUpgrade rejecting a null
                    // release.
                    _state.value = State.Available(android!!, release.notes)
                    android
                } else {
                    _state.value = State.UpToDate(System.currentTimeMillis())
                    null
                }
            } catch (e: Exception) {
                _state.value = State.Failed(e.message ?: "Couldn't check for updates")
                null
            }
        }
    }

    fun canRequestInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** Intent for the system settings page granting this app install rights. */
    fun installPermissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    suspend fun install(context: Context, release: AndroidRelease, notes: String) {
        // Only one download+install runs at a time; a second caller waits
        // out the first.
        installMutex.withLock {
            if (!enabled) return
            // The permission check comes before Downloading, so nothing is fetched without the
            // grant. The release and notes are kept so the UI can call install again once
            // permission is granted.
            if (!canRequestInstalls(context)) {
                _state.value = State.NeedsInstallPermission(release, notes)
                return
            }
            try {
                _state.value = State.Downloading(release, 0f)
                val apk = withContext(Dispatchers.IO) {
                    download(context, release)
                }
                // This is set before the commit so onInstallResult can recover the release. If the
                // commit throws, the catch replaces it with Failed.
                _state.value = State.WaitingForConfirmation(release)
                withContext(Dispatchers.IO) {
                    commitInstallSession(context, apk)
                }
            } catch (e: Exception) {
                _state.value = State.Failed(e.message ?: "Update failed", release, notes)
            }
        }
    }

    /** Maps an install session's result status to [state]. */
    internal fun onInstallResult(status: Int, message: String?) {
        // The release is only recovered from WaitingForConfirmation; from any other state it is
        // null.
        val release = (_state.value as? State.WaitingForConfirmation)?.release
        _state.value = when (status) {
            PackageInstaller.STATUS_SUCCESS -> State.UpToDate(System.currentTimeMillis())
            // A cancelled install goes back to Available so the user can retry. The notes are not
            // carried here and come back empty.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                if (release != null) State.Available(release, "") else State.Idle
            else -> State.Failed(message ?: "Install failed", release)
        }
    }

    /** Whether a prompt for [release] should be shown automatically. */
    fun shouldPrompt(context: Context, release: AndroidRelease): Boolean =
        prefs(context).getInt(KEY_DISMISSED_CODE, 0) < release.versionCode

    fun dismissPrompt(context: Context, release: AndroidRelease) {
        prefs(context).edit().putInt(KEY_DISMISSED_CODE, release.versionCode).apply()
    }

    /**
     * Returns true the first time it sees [release] for this device,
     * recording it.
     */
    fun markNotified(context: Context, release: AndroidRelease): Boolean {
        val prefs = prefs(context)
        // Using >= means a repeat or older versionCode is never reported twice.
        if (prefs.getInt(KEY_NOTIFIED_CODE, 0) >= release.versionCode) return false
        prefs.edit().putInt(KEY_NOTIFIED_CODE, release.versionCode).apply()
        return true
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** GET [url], returning at most [maxBytes]; throws on non-200 or overflow. */
    private fun fetchBytes(url: String, maxBytes: Int): ByteArray {
        val connection = openConnection(url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Update server returned ${connection.responseCode}")
            }
            return connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    // The check runs after the write, so up to maxBytes plus one 8 KiB read is
                    // buffered before this throws.
                    if (out.size() > maxBytes) throw IOException("Update manifest is too large")
                }
                out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Download the release APK into the cache directory and verify size and
     * SHA-256. Returns the verified file. Any older cached updates are
     * removed first so the cache can't grow without bound.
     */
    private fun download(context: Context, release: AndroidRelease): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Every file in the directory is cleared, including a partial file left by an earlier
        // failed download.
        dir.listFiles()?.forEach { it.delete() }
        val apk = File(dir, "SetLog-${release.version}.apk")

        val connection = openConnection(release.url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Download failed (${connection.responseCode})")
            }
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    var lastReported = 0f
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // Hard cap: never write past the signed size.
                        if (total > release.size) {
                            throw IOException("Download is larger than expected")
                        }
                        output.write(buffer, 0, n)
                        val progress = total.toFloat() / release.size
                        // Progress is published only in steps of at least 2%. For a 50 MB APK that
                        // is about one update per MB.
                        if (progress - lastReported >= 0.02f) {
                            lastReported = progress
                            _state.value = State.Downloading(release, progress)
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        // A stream that ends early passes the cap, so length is checked before hashing. A bad file
        // is deleted and never reaches the installer.
        if (apk.length() != release.size) {
            apk.delete()
            throw IOException("Download was incomplete")
        }
        // Hex case may differ between the manifest and the computed digest.
        if (!UpdateVerifier.sha256Hex(apk).equals(release.sha256, ignoreCase = true)) {
            apk.delete()
            throw IOException("Downloaded file failed its checksum")
        }
        return apk
    }

    /** Install via a PackageInstaller session. */
    private fun commitInstallSession(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        // This restricts the session to this app's own package.
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("setlog.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // The written bytes are flushed to storage before the session is committed.
                    session.fsync(out)
                }
                // Using the session id as the request code gives each session its own PendingIntent.
                // The installer fills in status extras, which requires FLAG_MUTABLE on S and later.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, UpdateInstallReceiver::class.java)
                        .setAction("com.exercise.setlog.update.INSTALL_STATUS"),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else 0),
                )
                session.commit(pendingIntent.intentSender)
            }
        } catch (e: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
        // The system UI now owns the flow; state advances on the broadcast.
    }

    private fun openConnection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            // With redirects off, a 3xx response fails the non-200 check and throws.
            instanceFollowRedirects = false // Host is fixed; never follow elsewhere.
            setRequestProperty("User-Agent", "SetLog/$currentVersionName (Android)")
        }

    private const val PREFS = "setlog_updates"
    private const val KEY_DISMISSED_CODE = "dismissed_version_code"
    private const val KEY_NOTIFIED_CODE = "notified_version_code"
}
