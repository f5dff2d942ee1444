/*
 * Exercises AppUpdater against a local ReleaseServer under Robolectric. publishRelease writes an
 * APK, a latest.json describing it and its signature into a temporary folder, then points
 * AppUpdater at that server through the setlog.update.baseUrl system property. Each test publishes
 * first, then calls AppUpdater.check and reads the shared AppUpdater.state flow to see which State
 * it reached. The install tests go further: they drive UpdateInstallReceiver and the installer
 * session directly, or go through MainActivity's Compose prompt. After each test, stop() closes
 * the server and clears the property.
 */
package com.exercise.setlog.update

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.MainActivity
import com.exercise.setlog.stubs.ReleaseServer
import com.exercise.setlog.testing.resetDatabaseSingleton
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Publishes a release with [versionCode] in [dir] (signed by the stand-in) and points AppUpdater at it. */
internal fun publishRelease(dir: File, versionCode: Int): ReleaseServer {
    // The size and sha256 written into latest.json below are both computed from these same bytes,
    // so the download matches the manifest.
    val apk = ByteArray(150_000) { (it * 31).toByte() }
    // The file name must equal the last segment of the url field below, because the server
    // resolves request paths inside dir.
    File(dir, "SetLog-0.$versionCode.0.apk").writeBytes(apk)
    // Uppercase hex with two digits per byte, so a digest byte 0x0A becomes "0A".
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    // Port 0 lets the server pick a free port, and baseUrl() reports it, so the manifest's url can
    // only be built after this line.
    val server = ReleaseServer(dir.toPath(), 0)
    // The version, versionCode and file name all derive from versionCode, so publishRelease(dir,
    // 3) yields version 0.3.0 and SetLog-0.3.0.apk.
    File(dir, "latest.json").writeText(
        """{"version":"0.$versionCode.0","notes":"Faster sync","android":{"version":"0.$versionCode.0",
           "versionCode":$versionCode,"minSdk":26,"url":"${server.baseUrl()}SetLog-0.$versionCode.0.apk",
           "size":${apk.size},"sha256":"$sha"}}""",
    )
    // Signing must follow the last write of latest.json, because the signature covers its exact
    // bytes; any later edit, as in manifestWithForeignSignatureIsRefused, leaves latest.json.sig
    // stale.
    ReleaseServer.sign(dir.toPath())
    // AppUpdater locates the server through this property, and the @After methods of both test
    // classes clear it again.
    System.setProperty("setlog.update.baseUrl", server.baseUrl())
    return server
}

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every test here assigns it before anything else, since stop() closes it unconditionally.
     */
    private lateinit var server: ReleaseServer

    /**
     * An empty rule: the prompt test launches MainActivity itself through ActivityScenario, and
     * this rule only queries and waits on its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun stop() {
        server.close()
        System.clearProperty("setlog.update.baseUrl")
        resetDatabaseSingleton()
    }

    @Test
    fun checkFindsNewerSignedRelease() = runBlocking {
        server = publishRelease(tmp.root, 3)
        val release = AppUpdater.check(context)!!
        assertEquals(3, release.versionCode)
        // check also publishes Available together with the manifest's notes, so this equality
        // compares both the release and the notes text.
        assertEquals(AppUpdater.State.Available(release, "Faster sync"), AppUpdater.state.value)
    }

    @Test
    fun manifestWithForeignSignatureIsRefused() = runBlocking {
        server = publishRelease(tmp.root, 3)
        val manifest = File(tmp.root, "latest.json")
        // Bumping versionCode after signing makes the signature no longer match the bytes, so
        // check must reject the manifest and return null.
        manifest.writeText(manifest.readText().replace("\"versionCode\":3", "\"versionCode\":4"))
        assertNull(AppUpdater.check(context))
        assertEquals(AppUpdater.State.Failed("Update manifest signature is invalid"), AppUpdater.state.value)
    }

    @Test
    fun sameOrOlderVersionIsNotOffered() = runBlocking {
        // As the test name states, versionCode 1 is not newer than the installed build, so no
        // release is offered.
        server = publishRelease(tmp.root, 1)
        assertNull(AppUpdater.check(context))
        assertTrue(AppUpdater.state.value is AppUpdater.State.UpToDate)
    }

    @Test
    fun installDownloadsVerifiedApkAndFollowsSessionStatus() = runBlocking {
        server = publishRelease(tmp.root, 3)
        // Grants "install unknown apps" up front, so install goes to the installer session rather
        // than to the settings prompt that the last test exercises.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val release = AppUpdater.check(context)!!
        AppUpdater.install(context, release, "Faster sync")
        // install leaves the state at WaitingForConfirmation until the installer reports back
        // through the receiver.
        assertEquals(AppUpdater.State.WaitingForConfirmation(release), AppUpdater.state.value)

        // The installer asks for confirmation: the receiver opens the system screen.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        // nextStartedActivity returns the very Intent object that was started, so assertSame
        // checks that the receiver passed EXTRA_INTENT through unchanged.
        assertSame(confirm, shadowOf(context as Application).nextStartedActivity)

        // The installer reports the session's result through the PendingIntent AppUpdater gave it.
        val sessionId = context.packageManager.packageInstaller.mySessions.single().sessionId
        val statusIntent = Intent(context, UpdateInstallReceiver::class.java)
            .setAction("com.exercise.setlog.update.INSTALL_STATUS")
        // FLAG_NO_CREATE returns a PendingIntent only if AppUpdater already created one with the
        // same request code (the session id), action and component, so the !! also checks that
        // registration; FLAG_MUTABLE lets send() fill in EXTRA_STATUS.
        PendingIntent.getBroadcast(context, sessionId, statusIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The broadcast is delivered on the main looper, so idling it runs UpdateInstallReceiver
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppUpdater.state.value is AppUpdater.State.UpToDate)
    }

    @Test
    fun promptInstallsOnceTheGrantIsGivenInSettings() {
        server = publishRelease(tmp.root, 3)
        // Robolectric keeps this grant between tests: "install unknown apps" starts not allowed.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // check is called through runBlocking here because this test body is not a coroutine, and
        // the final assertion needs its release.
        val release = runBlocking { AppUpdater.check(context)!! }
        // This is the same SHOW_UPDATE extra that the worker's notification puts on its tap
        // intent.
        val open = Intent(context, MainActivity::class.java).putExtra("com.exercise.setlog.update.SHOW_UPDATE", true)
        ActivityScenario.launch<MainActivity>(open).use { scenario ->
            compose.onNodeWithText("Install").performClick()
            // Without the grant, Install leads to an Open settings button; awaitText waits for it
            // to appear after recomposition.
            awaitText("Open settings").performClick()
            // Settings grants the install rights and the user comes back to the prompt.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            // Stepping down to CREATED and back up to RESUMED simulates the user returning from
            // settings.
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            awaitText("Install").performClick()
            // The verified download is committed to the installer, which under Robolectric answers at
            // once without a status: AppUpdater reports that answer for the release as a failure.
            compose.waitUntil(10_000) {
                // Idling the main looper on each poll lets queued installer callbacks run before
                // the state is compared.
                shadowOf(Looper.getMainLooper()).idle()
                AppUpdater.state.value == AppUpdater.State.Failed("Install failed", release)
            }
        }
    }

    /**
     * Polls for up to 10 seconds until any node shows the text, then returns a single-node
     * matcher, which fails when acted on if several nodes match.
     */
    private fun awaitText(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }
}
