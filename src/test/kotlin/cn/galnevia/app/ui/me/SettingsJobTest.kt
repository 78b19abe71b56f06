package cn.galnevia.app.ui.me

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.ui.rides.SocialJobHost
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** C8: the settings page's version line checks for updates against the served config.
 *  Hosted without a compose test rule, so its coroutine comes back on the main thread as in the app. */
@RunWith(AndroidJUnit4::class)
class SettingsJobTest {
    @Test fun versionTapChecksForUpdates() {
        // Compose keeps one AndroidUiDispatcher per JVM, holding an earlier test's Choreographer
        // (Robolectric resets it between tests), so it is handed this test's, as SocialJobHost does.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        MeJobHost.show { SettingsScreen(onBack = {}) }
        assertTrue(SocialJobHost.settleUntil(5_000) { SocialJobHost.shows("当前版本") })
        assertTrue(SocialJobHost.tap("当前版本"))
        SocialJobHost.settleUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
    }
}
