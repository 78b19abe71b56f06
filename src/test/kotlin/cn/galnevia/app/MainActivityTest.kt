package cn.galnevia.app

import android.content.Context
import android.content.Intent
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

/** J1/J2/J5: the start. The consent shows on first launch; agreeing records the policy revision and
 *  opens the tab bar; a revision agreed before the current one asks again. The recorder's ongoing
 *  notification brings the recorder up; a debug `shot` intent draws its harness instead of the app. */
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
        // Consent starts the reports that wait for it: the install report reaches the stand-in.
        repeat(50) { if (!prefs.getBoolean("wt_referral_install_reported", false)) LaunchHost.settle(100, realTime = true) }
        assertTrue(prefs.getBoolean("wt_referral_install_reported", false))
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

    @Test fun recorderNotificationOpensTheRecorder() {
        MainActivity.recordAgreement(prefs, System.currentTimeMillis())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        LaunchHost.settle(1_500)
        assertFalse(LaunchHost.texts().toString(), LaunchHost.texts().contains("开始记录"))
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        controller.newIntent(MainActivity.ongoingNotificationIntent(ctx).putExtra("wt_open_track_record", true))
        LaunchHost.settle(1_500)
        val texts = LaunchHost.texts()
        assertTrue(texts.toString(), texts.contains("开始记录"))
        assertFalse(controller.get().openTrackRecordFromIntent)
    }

    @Test fun shotIntentDrawsItsHarness() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(ctx, MainActivity::class.java).putExtra("shot", "errorstate-network")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        LaunchHost.settle(500)
        val texts = LaunchHost.texts()
        assertTrue(texts.toString(), texts.contains("夹具 · ErrorState · NETWORK"))
        assertFalse(texts.toString(), texts.any { it.contains("同意并继续") })
    }
}
