/*
 * Tests the forced-update and tamper screens. Update keys are set in Db.configForTest,
 * RemoteConfig.refresh is forced, and the test polls until mustUpdate flips before checking the
 * forced-update screen. The tamper screen is composed alone in a bare ComponentActivity. After
 * each test the config is cleared and refreshed again until mustUpdate drops, and AppUpdater is
 * dismissed, since RemoteConfig holds that state for the whole process.
 */
package cn.galnevia.app.ui.common

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.RemoteConfig
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Db
import stubs.server.StubServer

/** G2: a minimum version above this build blocks the app with the forced-update screen; it and the
 *  tamper screen send the user to a download page. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredScreenTest {
    /**
     * Teardown clears the overrides, forces a refresh and waits up to 50 × 100 ms for mustUpdate
     * to clear, so later tests do not start blocked.
     */
    @After fun plainConfig() {
        LaunchHost.closeApps()
        Db.configForTest.clear()
        MainScope().launch { RemoteConfig.refresh(force = true) }
        // It only settles while mustUpdate is still true, so the loop ends early once the refresh
        // lands.
        repeat(50) { if (RemoteConfig.mustUpdate) LaunchHost.settle(100) }
        AppUpdater.dismiss()
    }

    @Test fun forcedUpdateAndTamperBlockOpenTheDownloadPage() {
        StubServer.startForApp()
        // The block shows only if 0.5.0 is above this build's version.
        Db.configForTest["minVersionAndroid"] = "0.5.0"
        Db.configForTest["storeUrlAndroid"] = "https://store.example/galnevia"
        val activity = TestAccounts.openApp()
        // The start-up fetch may be skipped within its 10 minutes; Settings' 「检查更新」 forces it.
        MainScope().launch { RemoteConfig.refresh(force = true) }
        // Polls up to 50 × 100 ms for the forced refresh to set mustUpdate.
        repeat(50) { if (!RemoteConfig.mustUpdate) LaunchHost.settle(100) }
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().contains("需要更新野径"))
        assertTrue(LaunchHost.tap("去更新"))
        // With a store URL and no androidLatest, 去更新 opens the store page by ACTION_VIEW.
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://store.example/galnevia", update.dataString)

        // The tamper verdict is taken once a process (AppIntegrity.kick), so its screen is drawn alone.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { TamperBlockScreen() }
        LaunchHost.settle(300)
        assertTrue(LaunchHost.texts().contains("请安装官方版本"))
        assertTrue(LaunchHost.tap("去官网下载"))
        // The tamper screen's download link is fixed in the screen, not read from config.
        assertEquals("https://app-site.example/dl/", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test fun aForcedUpdateStaysOpenWhenItsDownloadFails() {
        StubServer.startForApp()
        Db.configForTest["minVersionAndroid"] = "0.5.0"
        // With androidLatest set, 去更新 leads to an in-app download. Its URL points at port 1 on
        // localhost, so the download cannot connect.
        Db.configForTest["androidLatest"] = mapOf("versionCode" to 200, "versionName" to "0.5.0", "sizeBytes" to 1000,
            "sha256" to "0".repeat(64), "url" to "https://127.0.0.1:1/galnevia-200.apk")
        TestAccounts.openApp()
        MainScope().launch { RemoteConfig.refresh(force = true) }
        repeat(50) { if (!RemoteConfig.mustUpdate) LaunchHost.settle(100) }
        assertTrue(LaunchHost.tap("去更新"))
        repeat(50) { if ("立即更新" !in LaunchHost.texts()) LaunchHost.settle(100) }
        assertTrue(LaunchHost.tap("立即更新"))
        // Waits for 重试, which appears once the download fails.
        repeat(50) { if ("重试" !in LaunchHost.texts()) LaunchHost.settle(100) }
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().contains("重试"))
        // A forced update offers no 关闭, even after its download fails.
        assertFalse(LaunchHost.texts().toString(), LaunchHost.texts().contains("关闭"))
    }
}
