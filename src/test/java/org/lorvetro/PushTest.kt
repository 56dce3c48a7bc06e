/*
 * Robolectric tests of push handling: token registration, incoming messages, the background job
 * and the referrer receiver. Results are read through the engine log and the shadow JobScheduler.
 * message carries item 7, a wakeup flag, a title and a body. jobs lists the service classes of
 * pending jobs, so comparing it with job checks that exactly one mesBackgroundService job is
 * pending.
 */
package org.lorvetro

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.AsyncTask
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class PushTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!
    private val job = listOf(mesBackgroundService::class.java.name)
    private val message = RemoteMessage(mapOf("item" to "7", "wakeup" to "1"), "Title", "Body")

    private fun jobs() = scheduler.allPendingJobs.map { it.service.className }

    private fun push() = Robolectric.buildService(mesFirebaseMessagingService::class.java).create().get()

    private fun jobService() = Robolectric.buildService(mesBackgroundService::class.java).create().get()

    private fun notified() = engine().filter { it.startsWith("onNativeDidReceiveNotification(") }

    @Test
    fun tokensReachTheEngine() {
        mesNativeAdapter.registerForPushNotifications()
        idle()
        val first = FirebaseMessaging.getInstance().token.result
        // The token from registration is forwarded unchanged.
        assertEquals("onNativeNewTokenReceived($first)", engine().last())
        mesNativeAdapter.unregisterFromPushNotifications()
        mesNativeAdapter.registerForPushNotifications()
        idle()
        // Unregistering and then registering again yields a different token.
        assertTrue(engine().last().run { startsWith("onNativeNewTokenReceived(") && !contains(first) })
        push().onNewToken("fresh")
        assertEquals("onNativeNewTokenReceived(fresh)", engine().last())
    }

    @Test
    fun aMessageNotifiesTheActivityAndSchedulesTheJob() {
        launch()
        push().onMessageReceived(message)
        idle()
        // With a running activity, the engine is notified and the job is still scheduled.
        assertEquals(listOf("onNativeDidReceiveNotification(Title, Body, 7, false, true)"), notified())
        assertEquals(job, jobs())
    }

    @Test
    fun pausedOnlyTheActivityWithoutOneOnlyTheJob() {
        push().onMessageReceived(message)
        idle()
        assertEquals(job, jobs())
        // With no activity, only the job is scheduled and the engine hears nothing.
        assertTrue(notified().isEmpty())
        scheduler.cancelAll()
        launch()
        mRayCompanion.pause()
        push().onMessageReceived(RemoteMessage(mapOf("item" to "8")))
        idle()
        // A paused activity and a message with no title, body or wakeup give empty title and body
        // to the engine, and no job is scheduled.
        assertEquals(listOf("onNativeDidReceiveNotification(, , 8, true, false)"), notified())
        assertTrue(jobs().isEmpty())
    }

    @Test
    fun theJobTicksTheEngineUntilDoneThenFinishes() {
        mesActivity.bridge.scheduleBackgroundJob()
        assertEquals(job, jobs())
        val service = jobService()
        val shadow = Shadow.extract<ShadowJobService>(service)
        // onStartJob returns true because the work goes on after it returns, so the test idles and
        // polls until jobFinished is called.
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        val end = System.currentTimeMillis() + 5000
        while (!shadow.isJobFinished && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue(shadow.isJobFinished && !shadow.isRescheduleNeeded)
        // With no activity, the job builds the engine from preferences, marked as restored.
        assertTrue(engine().any { it.startsWith("onNativeCreate(") && "true, assets" in it })
        assertEquals("onNativeBackgroundTick(true)", engine().first { it.startsWith("onNativeBackgroundTick(") })
    }

    @Test
    fun stoppingAJobCancelsOnlyARunningOne() {
        val service = jobService()
        val params = Shadow.newInstanceOf(JobParameters::class.java)
        // Stopping returns false when nothing is running; for a running job it returns true once,
        // then false.
        assertFalse(service.onStopJob(params))
        service.onStartJob(params)
        assertTrue(service.onStopJob(params))
        assertFalse(service.onStopJob(params))
        val drained = FutureTask {}
        AsyncTask.SERIAL_EXECUTOR.execute(drained)
        // Blocks for up to five seconds until the tasks queued earlier on
        // AsyncTask.SERIAL_EXECUTOR have run.
        drained.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun theReferrerIsKept() {
        val intent = Intent("com.android.vending.INSTALL_REFERRER")
        // A copy of the intent carries the referrer. Sending the original later, without the
        // extra, resets the stored value to null.
        app.sendBroadcast(Intent(intent).putExtra("referrer", "utm_source=mes"))
        idle()
        assertEquals("utm_source=mes", mesReferrerReceiver.getReferrer())
        app.sendBroadcast(intent)
        idle()
        assertNull(mesReferrerReceiver.getReferrer())
    }
}
