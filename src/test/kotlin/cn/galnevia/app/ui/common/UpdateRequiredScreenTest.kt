package cn.galnevia.app.ui.common

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.galnevia.app.LaunchHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** G2: the forced-update and tamper screens send the user to a download page. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredScreenTest {
    @Test fun forcedUpdateAndTamperBlockOpenTheDownloadPage() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { UpdateRequiredScreen(storeUrl = "https://store.example/galnevia") }
        LaunchHost.settle(300)
        assertTrue(LaunchHost.texts().contains("需要更新野径"))
        assertTrue(LaunchHost.tap("去更新"))
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://store.example/galnevia", update.dataString)

        activity.setContent { TamperBlockScreen() }
        LaunchHost.settle(300)
        assertTrue(LaunchHost.texts().contains("请安装官方版本"))
        assertTrue(LaunchHost.tap("去官网下载"))
        assertEquals("https://app-site.example/dl/", shadowOf(activity).nextStartedActivity.dataString)
    }
}
