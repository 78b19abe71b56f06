package cn.galnevia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** J1/J2: the start. The consent shows on first launch; agreeing records the policy revision and
 *  opens the tab bar; a revision agreed before the current one asks again. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val tabs = listOf("地图", "发现", "造路", "约伴", "我的")
    private val prefs get() =
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("galnevia", Context.MODE_PRIVATE)

    @Before fun server() { StubServer.startForApp() }

    @Test fun firstLaunchConsentThenHomeTabs() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The brand splash lies over everything for its first 1.25 s.
        LaunchHost.settle(1_500)
        val first = LaunchHost.texts()
        assertTrue(first.toString(), first.any { it.contains("欢迎使用野径") })
        assertFalse(first.toString(), first.containsAll(tabs))

        assertTrue(LaunchHost.tap("同意并继续"))
        LaunchHost.settle(1_500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().containsAll(tabs))
        assertEquals(MainActivity.POLICY_REV, MainActivity.agreedPolicyRev(prefs))
        assertTrue(MainActivity.crashUploadAllowed(prefs))
    }

    @Test fun anOlderAgreedRevisionAsksAgain() {
        prefs.edit().putInt("wt_privacy_rev", MainActivity.POLICY_REV - 1).apply()
        assertFalse(MainActivity.crashUploadAllowed(prefs))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        LaunchHost.settle(1_500)
        val texts = LaunchHost.texts()
        assertTrue(texts.toString(), texts.any { it.contains("隐私政策已更新") })
        assertFalse(texts.toString(), texts.containsAll(tabs))
    }
}
