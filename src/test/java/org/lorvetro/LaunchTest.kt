package org.lorvetro

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchCreatesTheEngine() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(mesActivity::class.java).setup().get()
        val lines = ShadowLog.getLogsForTag("MESEngine").map { it.msg }
        assertTrue(lines.toString(), lines.any { it.startsWith("onNativeCreate(") && it.contains("org.lorvetro") })
        assertTrue(activity === mesActivity.bridge.activity)
    }
}
