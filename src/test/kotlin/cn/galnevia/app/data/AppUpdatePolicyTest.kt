package cn.galnevia.app.data

import android.app.Activity
import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatePolicyTest {

    @Test
    fun resumedDownloadAppendsOnlyAtTheRequestedOffset() {
        assertEquals(AppUpdatePolicy.Resume.From(100), AppUpdatePolicy.resumePlan(100, 500))
        assertEquals(AppUpdatePolicy.Resume.Oversize, AppUpdatePolicy.resumePlan(600, 500))
        assertEquals(AppUpdatePolicy.Write.APPEND, AppUpdatePolicy.writeMode(206, 100, "bytes 100-499/500"))
        assertEquals(AppUpdatePolicy.Write.FAIL, AppUpdatePolicy.writeMode(206, 100, "bytes 0-499/500"))
        assertEquals(AppUpdatePolicy.Write.RESTART, AppUpdatePolicy.writeMode(416, 100, null))
    }

    @Test
    fun aRecentAutoCheckIsNotRedoneOnTheNextConfig() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        val recent = System.currentTimeMillis() - 60_000
        prefs.edit().putLong("wt_update_last_check", recent).apply()
        AppUpdater.onConfigReady(activity)
        assertEquals(recent, prefs.getLong("wt_update_last_check", 0L))
    }
}
