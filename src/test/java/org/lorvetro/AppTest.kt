package org.lorvetro

import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Base of the app's tests: the app's statics outlive a test in Robolectric's sandbox, so each starts anew. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetApp() {
        for (name in listOf("instance", "cameraController", "systemSound", "inputStreams", "appContext"))
            mesNativeAdapter::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        mesActivity.bridge.activity = null
        mesActivity.bridge.appContext = null
        mRayCompanion.resume()
        ShadowLog.stream = System.out
    }

    /** What reached the engine stand-in, one call a line. */
    fun engine(): List<String> = ShadowLog.getLogsForTag("MESEngine").map { it.msg }

    fun launch(): ActivityController<mesActivity> = Robolectric.buildActivity(mesActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
