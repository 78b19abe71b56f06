package cn.galnevia.app.ui.navi

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavRoadSwitch
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebugFlags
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.navi.NaviAutoResume
import cn.galnevia.app.navi.NaviResumeStore
import cn.galnevia.app.ui.rally.RallyLive
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import stubs.server.Db
import stubs.server.RouteStore
import stubs.server.StubServer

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
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<NaviActivity>>()
    private val apps = ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>()

    @Before fun up() {
        StubServer.startForApp()
        // The home screen runs infinite transitions: frames come with the clock, not all at once.
        ShadowChoreographer.setPaused(true)
        // The device is online (Robolectric's network has no capabilities of its own).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        MainActivity.recordAgreement(app.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
        NaviDebugFlags.simulateNavi = true
    }

    @After fun down() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        apps.forEach { it.pause().stop().destroy() }
        LaunchHost.settle(200)
        if (NaviCompanion.navigating) NaviCompanion.stop()
        NaviDebugFlags.simulateNavi = false
    }

    /** The app as launched (privacy agreed): MainActivity with its start-up run. */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { apps += it }.get().also { LaunchHost.settle(1500) }

    /** The navigation page [host] asked for, if any. */
    private fun started(host: MainActivity): android.content.Intent? =
        generateSequence { shadowOf(host).nextStartedActivity }.firstOrNull { it.component?.className == NaviActivity::class.java.name }

    /** Starts NaviController on the app's activity and opens the navigation page it asks for. */
    private fun navigate(plan: SegmentPlan): NaviActivity {
        val host = launch()
        var failed: String? = null
        NaviController(plan).apply { onFailed = { failed = it } }.start(host)
        LaunchHost.settle(1500)
        return open(started(host) ?: error("no navigation page: $failed"))
    }

    private fun open(intent: android.content.Intent): NaviActivity =
        Robolectric.buildActivity(NaviActivity::class.java, intent).setup().also { opened += it }.get().also { LaunchHost.settle(500) }

    /** A platform fix whose BD-09 reading (as the location stand-in converts it) is [lat], [lon]. */
    private fun fixAt(lat: Double, lon: Double) {
        var g = LatLng(lat, lon)
        repeat(4) {
            val c = CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(g).convert()
            g = LatLng(g.latitude - (c.latitude - lat), g.longitude - (c.longitude - lon))
        }
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = g.latitude; longitude = g.longitude; accuracy = 5f; speed = 10f; time = System.currentTimeMillis()
            // As a real fix: the location manager passes no fix sooner than the asked interval by this time.
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        LaunchHost.settle(1100)
    }

    /** F1 / J22: a plan goes through the moto gate (and its sheet) to the navigation page. */
    @Test fun f1_planThroughTheGateOpensTheNavigationPage() {
        val host = launch()
        var done = false
        host.setContent { NaviLauncher(SegmentPlan.single(start, end, "测试"), onDone = { done = true }) }
        LaunchHost.settle(3000)
        // The gate may ask first (no moto planning logged out), then the background-run guide; the
        // rider goes on past both.
        repeat(2) {
            listOf("继续导航", "以后再说").firstOrNull { go -> LaunchHost.texts().any { it.contains(go) } }
                ?.let { LaunchHost.tap(it); LaunchHost.settle(3000) }
        }
        val intent = started(host)
        assertNotNull(LaunchHost.texts().toString(), intent)
        assertEquals("余杭区", intent!!.getStringExtra("dest"))
        val page = open(intent)
        assertTrue(done)
        assertTrue(NaviCompanion.navigating)
        assertTrue(NaviActivityHost.current === page)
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
        login("13900000902")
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

    /** Signs [phone] in with the SMS calls the login page makes and keeps the session as it does. */
    private fun login(phone: String): String = runBlocking {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    /**
     * J24: a member's navigation shows the supply capsule with the stations along the route;
     * 「途经这里」 on one hands it to the SDK as a via and the route is planned again through it.
     */
    @Test fun j24_aStationBecomesAVia() {
        val id = login("13900000901")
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
