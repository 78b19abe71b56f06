package cn.galnevia.app.ui.navi

import android.app.Application
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviRoadSwitcher
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import org.robolectric.android.controller.ActivityController
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.nav.SegmentReviewScreen
import cn.galnevia.app.ui.nav.segReviewFixturePlan
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.RideLedger
import kotlinx.coroutines.runBlocking
import java.time.Instant
import stubs.server.Db

/**
 * The navigation jobs from the app's own pieces against the stand-ins: the app starts (MainActivity
 * inits the navigation engine and reads the config), the plan goes through NaviLauncher /
 * NaviController to the navigation SDK stand-in, NaviActivity hosts the guidance, fixes come from
 * the platform location the location stand-in reads.
 */
@RunWith(RobolectricTestRunner::class)
class NaviJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val start = AiPlanPt(30.2741, 120.0721, "西溪湿地")
    private val end = AiPlanPt(30.3189, 120.0598, "余杭区")
    private val pages = ArrayList<ActivityController<*>>()

    @Before fun up() {
        NaviJobHost.online()
        NaviDebugFlags.simulateNavi = true
    }

    @After fun down() {
        NaviJobHost.close(pages)
        NaviDebugFlags.simulateNavi = false
    }

    /** Starts NaviController on the app's activity and opens the navigation page it asks for. */
    private fun navigate(plan: SegmentPlan): NaviActivity = NaviJobHost.navigate(pages) { plan }

    /** F1 / J22: a plan goes through the moto gate (and its sheet) to the navigation page. */
    @Test fun f1_planThroughTheGateOpensTheNavigationPage() {
        val host = NaviJobHost.launch(pages)
        var done = false
        host.setContent { NaviLauncher(SegmentPlan.single(start, end, "测试"), onDone = { done = true }) }
        LaunchHost.settle(3000)
        // The gate may ask first (no moto planning logged out), then the background-run guide; the
        // rider goes on past both.
        repeat(2) {
            listOf("继续导航", "以后再说").firstOrNull { go -> LaunchHost.texts().any { it.contains(go) } }
                ?.let { LaunchHost.tap(it); LaunchHost.settle(3000) }
        }
        val page = NaviJobHost.open(host, pages)
        assertNotNull(LaunchHost.texts().toString(), page)
        assertEquals("余杭区", page!!.intent.getStringExtra("dest"))
        assertTrue(done)
        assertTrue(NaviCompanion.navigating)
        assertTrue(NaviActivityHost.current === page)
    }

    /** The segment review's info column takes the page's width, with the start bar pinned below it. */
    @Test fun segmentReviewPinsTheStartBarBelowTheInfo() {
        val host = NaviJobHost.launch(pages)
        host.setContent { SegmentReviewScreen(segReviewFixturePlan()!!, false, { _, _ -> }, {}, {}) }
        LaunchHost.settle(1500)
        fun at(text: String) = LaunchHost.nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true
        }.boundsInRoot
        val legend = at("地面道路")
        val start = at("开始导航")
        assertTrue("$legend / $start", legend.width > 0 && start.top >= legend.bottom)
    }

    /** J26: a via the rider adds in the SDK's page is kept for later relays and a resume. */
    @Test fun j26_aViaAddedInTheSdkIsKept() {
        navigate(SegmentPlan.single(start, end, "测试"))
        fixAt(start.lat, start.lon)
        val via = BNRoutePlanNode.Builder().latitude(30.29).longitude(120.07).name("加油站").build()
        BaiduNaviManagerFactory.getRouteGuideManager().addViaNodes(arrayListOf(via))
        LaunchHost.settle(500)
        assertEquals(listOf("加油站"), NaviRoadSwitcher.riderBook.vias.map { it.name })
    }

    /** J28: back → 「结束本次行程」 ends the trip and shows the summary on the same page; being simulated, it adds no ride (D9). */
    @Test fun j28_exitEndsTheTripWithASummary() {
        LaunchHost.login("13900000902")
        val rows = RideLedger.visible().size
        val page = navigate(SegmentPlan.single(start, end, "测试"))
        for (k in 0..5) fixAt(start.lat + (end.lat - start.lat) * k / 50, start.lon + (end.lon - start.lon) * k / 50)
        assertTrue(NaviCompanion.traveledM >= 100)
        page.onBackPressedDispatcher.onBackPressed()
        LaunchHost.settle(500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("这一程要怎么收尾") })
        LaunchHost.tap("结束本次行程")
        LaunchHost.settle(1500)
        assertFalse(NaviCompanion.navigating)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("本次骑行已结束") })
        LaunchHost.settle(1000)
        assertEquals(rows, RideLedger.visible().size)
    }

    /**
     * J24: a member's navigation shows the supply capsule with the stations along the route;
     * 「途经这里」 on one hands it to the SDK as a via and the route is planned again through it.
     */
    @Test fun j24_aStationBecomesAVia() {
        val id = LaunchHost.login("13900000901")
        synchronized(Db) { Db.users[id]?.memberUntil = Instant.now().plusSeconds(86_400).toString() }
        runBlocking { MembershipStore.refresh() }
        navigate(SegmentPlan.single(start, end, "测试"))
        fixAt(start.lat, start.lon)
        assertTrue(LaunchHost.texts().toString(), (1..20).any { LaunchHost.settle(200); "加油站 2 公里" in LaunchHost.texts() })
        assertTrue(LaunchHost.tap("加油站 2 公里"))
        LaunchHost.settle(500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().containsAll(listOf("2 公里处加油站", "4 公里处加油站")))
        assertTrue(LaunchHost.tap("2 公里处加油站"))
        LaunchHost.settle(300)
        assertTrue(LaunchHost.tap("途经这里"))
        LaunchHost.settle(1000)
        val nodes = BaiduNaviManagerFactory.getRouteGuideManager().getCurrentRouteNodes().orEmpty()
        assertTrue(nodes.map { it.name }.toString(), nodes.any { it.name == "2 公里处加油站" })
    }
}
