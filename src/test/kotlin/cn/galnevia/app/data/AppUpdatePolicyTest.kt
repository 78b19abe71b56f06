package cn.galnevia.app.data

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
}
