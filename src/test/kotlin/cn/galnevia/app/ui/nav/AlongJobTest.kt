package cn.galnevia.app.ui.nav

import androidx.activity.compose.setContent
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.ui.navi.NaviJobHost
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.navi.SegmentPlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.Db
import java.time.Instant

/** F2: the along-route rows (补给舱) of the plan review NaviLauncher shows, against the stand-in server's v1/nav/along. */
@RunWith(RobolectricTestRunner::class)
class AlongJobTest {
    private val plan = SegmentPlan.single(AiPlanPt(30.2741, 120.0721, "西溪湿地"), AiPlanPt(30.3189, 120.0598, "余杭区"), "测试")
        .copy(previewFirst = true)

    private var app: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @After fun down() { app?.pause()?.stop()?.destroy() }

    @Before fun up() = NaviJobHost.online()

    /** The app starts (config from the stand-in), and the plan goes through NaviLauncher to its review. */
    private fun review(): List<String> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
        LaunchHost.settle(1500)
        main.setContent { NaviLauncher(plan, onDone = {}) }
        LaunchHost.settle(4000)
        return LaunchHost.texts()
    }

    @Test fun f2_freeRidersSeeTheRowsLocked() {
        LaunchHost.login("13900000911")
        val t = review()
        assertTrue(t.toString(), t.any { it.contains("会员可看") })
    }

    /** Members see 沿途加油 with the stations along the route, listed when the row is opened. */
    @Test fun f2_membersSeeTheFuelRow() {
        val id = LaunchHost.login("13900000912")
        synchronized(Db) { Db.users[id]?.memberUntil = Instant.now().plusSeconds(86_400).toString() }
        runBlocking { MembershipStore.refresh() }
        val t = review()
        assertTrue(t.toString(), t.any { it.contains("沿途 2 座加油站") })
        assertTrue(LaunchHost.tap("沿途 2 座加油站"))
        LaunchHost.settle(1000)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().containsAll(listOf("2 公里处加油站", "4 公里处加油站")))
    }
}
