package cn.galnevia.app.ui.navi

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavRoadSwitch
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.navi.NaviRoadSwitcher
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.nav.NaviLauncher
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.CoordinateConverter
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.navi.NaviAutoResume
import cn.galnevia.app.navi.NaviResumeStore
import cn.galnevia.app.navi.SupplyViaFlow
import cn.galnevia.app.ui.rally.RallyLive
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import stubs.server.Db
import stubs.server.RouteStore
import stubs.server.StubServer

/**
 * The navigation jobs from the app's own pieces against the stand-ins: the plan goes through
 * NaviLauncher / NaviController to the navigation SDK stand-in, NaviActivity hosts the guidance,
 * fixes come from the platform location the location stand-in reads.
 */
@RunWith(RobolectricTestRunner::class)
class NaviJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val start = AiPlanPt(30.2741, 120.0721, "西溪湿地")
    private val end = AiPlanPt(30.3189, 120.0598, "余杭区")
    private val opened = ArrayList<NaviActivity>()

    @Before fun up() {
        StubServer.startForApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        NaviEngine.init(app)
        LaunchHost.settle(200)
        NaviDebugFlags.simulateNavi = true
    }

    @After fun down() {
        opened.forEach { if (!it.isDestroyed) it.finish() }
        LaunchHost.settle(200)
        if (NaviCompanion.navigating) NaviCompanion.stop()
        NaviDebugFlags.simulateNavi = false
    }

    /** Starts NaviController on a host activity and opens the navigation page it asks for. */
    private fun navigate(plan: SegmentPlan): NaviActivity {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var failed: String? = null
        NaviController(plan).apply { onFailed = { failed = it } }.start(host)
        LaunchHost.settle(1500)
        val intent = shadowOf(host).nextStartedActivity ?: error("no navigation page: $failed")
        return open(intent)
    }

    private fun open(intent: android.content.Intent): NaviActivity =
        Robolectric.buildActivity(NaviActivity::class.java, intent).setup().get().also { opened += it; LaunchHost.settle(500) }

    /** A platform fix whose BD-09 reading (as the location stand-in converts it) is [lat], [lon]. */
    private fun fixAt(lat: Double, lon: Double) {
        var g = LatLng(lat, lon)
        repeat(4) {
            val c = CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(g).convert()
            g = LatLng(g.latitude - (c.latitude - lat), g.longitude - (c.longitude - lon))
        }
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = g.latitude; longitude = g.longitude; accuracy = 5f; speed = 10f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        LaunchHost.settle(1100)
    }

    /** F1 / J22: a plan goes through the moto gate (and its sheet) to the navigation page. */
    @Test fun f1_planThroughTheGateOpensTheNavigationPage() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var done = false
        host.setContent { NaviLauncher(SegmentPlan.single(start, end, "测试"), onDone = { done = true }) }
        LaunchHost.settle(3000)
        // The gate may ask first (no moto planning logged out); continuing goes on to navigation.
        if (LaunchHost.texts().any { it.contains("继续导航") }) { LaunchHost.tap("继续导航"); LaunchHost.settle(3000) }
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull(LaunchHost.texts().toString(), intent)
        assertEquals(NaviActivity::class.java.name, intent.component?.className)
        assertEquals("余杭区", intent.getStringExtra("dest"))
        val page = open(intent)
        assertTrue(done)
        assertTrue(NaviCompanion.navigating)
        assertTrue(NaviActivityHost.current === page)
    }

    /** J23: the SDK's prompts are spoken by the app's own voice (the system TTS here). */
    @Test fun j23_guidancePromptsAreSpokenByTheAppsVoice() {
        navigate(SegmentPlan.single(start, end, "测试"))
        LaunchHost.settle(1000)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() ?: error("no TTS"))
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.orEmpty().contains("开始导航"))
    }

    /** J25: at a road switch the rest of the route is planned again in place and the banner tells it. */
    @Test fun j25_aRoadSwitchRelaysAndShowsTheBanner() {
        val mid = AiPlanPt(30.2960, 120.0660, "闲林")
        val plan = SegmentPlan.fromSegmentPlan(start, end, cn.galnevia.app.data.NavSegmentPlan(
            legs = listOf(NavLeg(0, road = "national", from = "西溪湿地", to = "闲林", distM = 2600),
                NavLeg(1, road = "express", from = "闲林", to = "余杭区", distM = 2600)),
            via = listOf(cn.galnevia.app.data.NavVia(mid.lat, mid.lon, "闲林", 0, "national")),
            vehicle = "car", switches = listOf(NavRoadSwitch(0, mid.lat, mid.lon, 2600, "express", "闲林")),
        ), emptyMap(), false)
        val page = navigate(plan)
        fixAt(start.lat, start.lon)
        fixAt(mid.lat, mid.lon)
        LaunchHost.settle(2000)
        assertTrue(NaviRoadSwitcher.pending.isEmpty())
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("现在开始") })
        assertFalse(page.isFinishing)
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

    /** J28: back → 「结束本次行程」 ends the trip and shows the summary on the same page. */
    @Test fun j28_exitEndsTheTripWithASummary() {
        val page = navigate(SegmentPlan.single(start, end, "测试"))
        page.onBackPressedDispatcher.onBackPressed()
        LaunchHost.settle(500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("这一程要怎么收尾") })
        LaunchHost.tap("结束本次行程")
        LaunchHost.settle(1500)
        assertFalse(NaviCompanion.navigating)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("本次骑行已结束") })
    }

    /** J28: arriving ends navigation by itself and the summary names the destination. */
    @Test fun j28_arrivalShowsTheSummary() {
        navigate(SegmentPlan.single(start, end, "测试"))
        fixAt(start.lat, start.lon)
        fixAt(end.lat, end.lon)
        LaunchHost.settle(5000)
        assertFalse(NaviCompanion.navigating)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("已到达 余杭区") })
    }

    /** Signs [phone] in with the SMS calls the login page makes and keeps the session as it does. */
    private fun login(phone: String): String = runBlocking {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    /** J24: 「途经这里」 on a station hands it to the SDK as a via and the route is planned again through it. */
    @Test fun j24_aStationBecomesAVia() {
        val id = login("13900000901")
        Db.setPaidForTest(id, Instant.now().plusSeconds(86_400))
        runBlocking { MembershipStore.refresh() }
        RemoteConfig.alongBenefits = listOf("沿途加油站")  // the stand-in's config offers no along-route benefits
        navigate(SegmentPlan.single(start, end, "测试"))
        fixAt(start.lat, start.lon)
        val r = SupplyViaFlow.via("中石化闲林站", 30.2960, 120.0660, 2.5)
        LaunchHost.settle(1000)
        assertEquals(SupplyViaFlow.Result.ADDED, r)
        val nodes = BaiduNaviManagerFactory.getRouteGuideManager().getCurrentRouteNodes().orEmpty()
        assertTrue(nodes.map { it.name }.toString(), nodes.any { it.name == "中石化闲林站" })
    }

    /** J27: navigating in a rally shows the final-end card with the changes left. */
    @Test fun j27_rallyNavigationOffersTheFinalEnd() {
        login("13900000902")
        RallyLive.begin("rally-1")
        RallyLive.publish(RallySnapshot(departedAt = "2026-12-16T08:00:00Z", canSetFinalEnd = true, finalEndChangesLeft = 2,
            myRideState = "riding"))
        navigate(SegmentPlan.single(start, end, "测试").copy(rallyRideId = "rally-1"))
        LaunchHost.settle(2500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("把终点定在这里(还能改 2 次)") })
        RallyLive.end()
    }

    /** J29: a real ride along a route nobody has ridden first offers the claim, and claiming wins it. */
    @Test fun j29_aFinishedRouteRideClaimsTheFirstRide() {
        val uid = login("13900000903")
        val line = (0..12).map { k -> start.lat + (end.lat - start.lat) * k / 12 to start.lon + (end.lon - start.lon) * k / 12 }
        val route = synchronized(Db) {
            RouteStore.add(Db.users[uid], "阿杰", "西溪到余杭").apply { points = line; awaitingFirstRide = true; distanceM = 5200 }
        }
        NaviDebugFlags.simulateNavi = false
        navigate(SegmentPlan.single(start, end, "测试").copy(sourceRouteId = route.id, sourceRouteTitle = route.title))
        line.forEach { (lat, lon) -> fixAt(lat, lon) }
        LaunchHost.settle(5000)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("这条路还没有首骑") })
        LaunchHost.tap("申领首骑")
        LaunchHost.settle(3000)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("你是这条路的首骑") })
        assertEquals(uid, synchronized(Db) { route.firstRide?.userId })
    }

    /** J30: a navigation cut off by the system is taken up again from where the rider is now. */
    @Test fun j30_aKilledNavigationResumes() {
        val page = navigate(SegmentPlan.single(start, end, "测试"))
        LaunchHost.settle(500)
        val seed = NaviResumeStore.read(app)
        assertNotNull("no resume seed while navigating", seed)
        // The process dies: the page goes, the seed file stays (written again as the killed run left it).
        page.finish(); LaunchHost.settle(500)
        opened.clear()
        NaviResumeStore.stage(app, 7L, seed!!)
        NaviResumeStore.commit(app, 7L)
        Thread.sleep(200)
        assertTrue(NaviAutoResume.hasPending(app))
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        fixAt(30.2850, 120.0690)
        host.lifecycleScope.launch { NaviAutoResume.run(host) }
        LaunchHost.settle(12_000)
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull(ShadowToast.getTextOfLatestToast(), intent)
        assertEquals(NaviActivity::class.java.name, intent.component?.className)
        open(intent)
        assertEquals("已为你接着导航到「余杭区」", ShadowToast.getTextOfLatestToast())
    }
}
