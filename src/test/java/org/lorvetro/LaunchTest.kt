/*
 * Robolectric tests of activity start-up and lifecycle, checked against the engine log. They cover
 * what onCreate sends to the engine and in which order, what pause and resume change, how
 * mRayCompanion rebuilds the adapter from stored preferences without an activity, and how a
 * notification item in the launch intent is passed on.
 */
package org.lorvetro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LaunchTest : AppTest() {
    @Test
    fun launchCreatesTheEngine() {
        val activity = launch().get()
        val metrics = activity.resources.displayMetrics
        // single fails if onNativeCreate was logged anything other than exactly once.
        val create = engine().single { it.startsWith("onNativeCreate(") }
        assertTrue(create, create.startsWith("onNativeCreate(${metrics.densityDpi}, "))
        // The end of the create line holds the package name, the language, the screen size, false
        // for a fresh start, and the assets argument.
        assertTrue(create, create.endsWith(", org.lorvetro, en, ${metrics.widthPixels}, ${metrics.heightPixels}, false, assets)"))
        // The directories must be sent strictly before onNativeCreate.
        assertTrue(engine().indexOf("onNativeSetMesDirectories(${mesNativeAdapter.internalDirectory}, ${mesNativeAdapter.externalDirectory})") in 0 until engine().indexOf(create))
        assertSame(activity, mesActivity.bridge.activity)
        assertSame(activity, mRayCompanion.instance!!.savedContext)
        assertTrue(activity.findViewById<android.view.ViewGroup>(R.id.root)!!.getChildAt(0) is app.camera.GameGlView)
        val prefs = activity.getSharedPreferences(mesNativeAdapter.prefsName, 0)
        // Creation saves the screen width to preferences, which is what lets the adapter be
        // rebuilt later without an activity.
        assertEquals(metrics.widthPixels, prefs.getInt(mesNativeAdapter.widthKey, 0))
    }

    @Test
    fun pauseAndResumeFlipTheFlagAndPassAChangedDirectoryOn() {
        val controller = launch()
        controller.pause()
        assertTrue(mRayCompanion.isPaused)
        // A changed stored directory makes resume resend the real directories, not /gone.
        mesNativeAdapter.externalDirectory = "/gone"
        controller.resume()
        assertFalse(mRayCompanion.isPaused)
        val tail = engine().takeLast(3)
        assertTrue(tail.toString(), tail[0].startsWith("onNativeSetMesDirectories(") && !tail[0].contains("/gone"))
        assertEquals(listOf("onNativeCacheDirectoryChanged()", "onNativeDisableBackgroundMode()"), tail.drop(1))
    }

    @Test
    fun theAdapterIsRestoredFromThePreferencesWithoutTheActivity() {
        val context = RuntimeEnvironment.getApplication()
        mesNativeAdapter.storePreferences(context, 320, 5.5f, 2f, "uid", "name", "model", "14", "org.lorvetro", "fr", 1080, 1920)
        val adapter = mRayCompanion.nativeAdapter
        assertSame(mesNativeAdapter.instance, adapter)
        // The rebuilt adapter passes the stored values in order and reports true for restored.
        assertTrue(engine().contains("onNativeCreate(320, 5.5, 2, uid, name, model, 14, org.lorvetro, fr, 1080, 1920, true, assets)"))
    }

    @Test
    fun aNotificationItemInTheLaunchIntentReachesTheEngine() {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), mesActivity::class.java).putExtra("item", "42")
        org.robolectric.Robolectric.buildActivity(mesActivity::class.java, intent).setup()
        assertTrue(engine().contains("onNativeHandleNotification(42)"))
    }
}
