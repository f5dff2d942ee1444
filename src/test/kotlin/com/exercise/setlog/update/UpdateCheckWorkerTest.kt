/*
 * Tests UpdateCheckWorker under Robolectric: doWork against a release published with
 * publishRelease from AppUpdaterTest.kt, and schedule against WorkManager's test setup. The first
 * test runs the worker twice against one release. It expects the first run to post a notification
 * whose tap opens MainActivity with SHOW_UPDATE, and the second run to post nothing. The second
 * test expects scheduling twice to keep one unique work item. stop() closes a server only when a
 * test started one.
 */
package com.exercise.setlog.update

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.exercise.setlog.stubs.ReleaseServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckWorkerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Nullable because only workerNotifiesOncePerRelease starts a server.
     */
    private var server: ReleaseServer? = null

    @After
    fun stop() {
        server?.close()
        System.clearProperty("setlog.update.baseUrl")
    }

    @Test
    fun workerNotifiesOncePerRelease() = runBlocking {
        server = publishRelease(tmp.root, 5)
        val worker = TestListenableWorkerBuilder<UpdateCheckWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        val posted = shadowOf(notifications).allNotifications.single()
        // savedIntent is the Intent wrapped by the PendingIntent, which lets the test check its
        // target and extra without sending it.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.exercise.setlog.MainActivity", tap.component!!.className)
        assertTrue(tap.getBooleanExtra("com.exercise.setlog.update.SHOW_UPDATE", false))

        // Clearing the first notification makes an empty list afterwards prove that the second run
        // posted nothing for the same release, rather than merely replacing the first
        // notification.
        notifications.cancelAll()
        TestListenableWorkerBuilder<UpdateCheckWorker>(context).build().doWork()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun scheduleKeepsTheExistingPeriodicWork() {
        // Installs WorkManager's test implementation, which must be in place before schedule and
        // getInstance are used.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        UpdateCheckWorker.schedule(context)
        val first = WorkManager.getInstance(context).getWorkInfosForUniqueWork(UpdateCheckWorker.WORK_NAME).get()
        UpdateCheckWorker.schedule(context)
        val again = WorkManager.getInstance(context).getWorkInfosForUniqueWork(UpdateCheckWorker.WORK_NAME).get()
        // Equal ids show that the second schedule kept the already enqueued work instead of
        // replacing it.
        assertEquals(first.single().id, again.single().id)
    }
}
