package cn.galnevia.app.ui.me

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import cn.galnevia.app.LaunchHost
import org.robolectric.Robolectric
import stubs.server.Db
import stubs.server.StubServer

/** Hosts a screen of the app in an activity, against the stand-in server, for the job tests. */
internal object MeJobHost {
    /** Starts the stand-in server (once) and shows [content]. */
    fun show(content: @Composable () -> Unit): ComponentActivity {
        StubServer.startForApp()
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .also { it.setContent { content() } }
    }

    /** Signs [phone] in with the SMS calls the login page makes and stores the session as it does; the user id. */
    fun login(phone: String, nickname: String = "阿杰"): String = LaunchHost.login(phone, nickname)

    /** Waits (running the app's threads) until [cond] holds, at most [ms]. */
    fun ComposeTestRule.waitFor(ms: Long = 5_000, cond: () -> Boolean) = waitUntil(ms) { synchronized(Db) { cond() } }
}
