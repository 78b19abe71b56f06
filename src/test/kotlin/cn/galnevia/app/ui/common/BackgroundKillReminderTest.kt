package cn.galnevia.app.ui.common

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** G3: a background kill noted by the navigation resume shows the reminder once on the idle home. */
@RunWith(RobolectricTestRunner::class)
class BackgroundKillReminderTest {
    @After fun close() = LaunchHost.closeApps()

    @Test fun killThenResumeShowsReminderOnceAndLaterHidesIt() {
        StubServer.startForApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        BackgroundKillReminder.noteKilled(app, bySystem = true, resumed = true)
        BackgroundKillReminder.noteResumed(app)

        TestAccounts.openApp()
        LaunchHost.settle(300)
        val texts = LaunchHost.texts()
        assertTrue(texts.toString(), texts.contains("野径中途被系统关掉过"))
        assertTrue(texts.toString(), texts.any { it.startsWith("已经自动接上了") })

        assertTrue(LaunchHost.tap("以后再说"))
        LaunchHost.settle(300)
        assertFalse(LaunchHost.texts().contains(KillReminderRules.title()))
        // Nothing is pending any more, so a new home does not show it again.
        assertFalse(BackgroundKillReminder.canShow(app, busy = false, nowMs = System.currentTimeMillis() + KillReminderRules.MIN_GAP_MS))
    }
}
