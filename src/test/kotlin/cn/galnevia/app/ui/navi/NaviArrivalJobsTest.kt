package cn.galnevia.app.ui.navi

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.server.RouteStore
import stubs.server.Waypoint
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The jobs at a trip's end, on real (not simulated) runs: the app starts, a route's plan goes to
 * the navigation SDK stand-in, and the rider's fixes (platform locations the location stand-in
 * reads) carry guidance along the route to its end.
 */
@RunWith(RobolectricTestRunner::class)
class NaviArrivalJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val pages = ArrayList<ActivityController<*>>()
    private val from = 30.2741 to 120.0721
    private val to = 30.2851 to 120.0721

    @Before fun up() = NaviJobHost.online()

    @After fun down() = NaviJobHost.close(pages)

    /** A route on the server from [from] to [to], planned and not yet ridden when [awaiting]. */
    private fun route(awaiting: Boolean): stubs.server.Route = RouteStore.add(null, "老王", "西溪北上").apply {
        points = listOf(from, to)
        waypoints = listOf(Waypoint(from.first, from.second, "西溪湿地"), Waypoint(to.first, to.second, "闲林"))
        distanceM = 1220
        awaitingFirstRide = awaiting
    }

    /** Navigation along route [id] as its detail plans it, from the app's start to the open navigation page. */
    private fun navigateRoute(id: String): NaviActivity =
        NaviJobHost.navigate(pages) { SegmentPlan.fromRouteDetail(runBlocking { Api.service.routeDetail(id) })!! }

    /** Rides from [from] towards [to] in about 100 m steps, [upTo] of the 12 of them (all: to the end). */
    private fun ride(upTo: Int = 12) {
        for (k in 0..upTo) fixAt(from.first + (to.first - from.first) * k / 12, from.second + (to.second - from.second) * k / 12)
        LaunchHost.settle(5000)
    }

    private fun shows(text: String) = LaunchHost.texts().any { it.contains(text) }

    /** 我的's totals: rides and metres. */
    private fun totals() = RiderStats.rides to RiderStats.totalDistanceM

    /**
     * J28: riding a route to its end brings the arrival summary; 「打卡这条路线」 checks in, 「分享骑行成绩」 opens the cards.
     * D9: the finished navigation is kept as one ride, of that route, counted once in 我的's totals.
     */
    @Test fun j28_arrivalSummaryChecksIn() {
        val user = LaunchHost.login("13900000928")
        val rt = route(awaiting = false)
        val rows = RideLedger.visible().size
        navigateRoute(rt.id)
        val was = totals()
        ride()
        assertTrue(NaviCompanion.lastRide?.arrived == true)
        assertTrue((1..50).any { LaunchHost.settle(100); RideLedger.visible().any { it.replicateRouteId == rt.id } })
        LaunchHost.settle(1000)
        assertEquals(rows + 1, RideLedger.visible().size)
        val row = RideLedger.visible().single { it.replicateRouteId == rt.id }
        assertNotNull(row.trackId)
        assertEquals(was.first + 1 to was.second + row.distanceM, totals())
        assertTrue(LaunchHost.texts().toString(), shows("打卡这条路线"))
        LaunchHost.tap("打卡这条路线")
        LaunchHost.settle(2000)
        assertTrue(LaunchHost.texts().toString(), shows("已打卡「西溪北上」"))
        assertEquals(listOf(user), rt.checkins.map { it.userId })
        LaunchHost.tap("分享骑行成绩")
        LaunchHost.settle(1500)
        assertTrue(LaunchHost.texts().toString(), shows("成绩卡"))
    }

    /**
     * J29: the first rider of a route not yet ridden claims it from the summary and picks how it shows.
     * D9: ridden with track saving off, the engine's distance is counted once in 我的's totals.
     */
    @Test fun j29_firstRideClaimedFromTheSummary() {
        val user = LaunchHost.login("13900000929")
        val rt = route(awaiting = true)
        TrackStore.autoRecord = false
        navigateRoute(rt.id)
        val was = totals()
        ride()
        assertTrue(LaunchHost.texts().toString(), shows("这条路还没有首骑"))
        assertEquals(was.first + 1 to was.second + NaviCompanion.lastRide!!.distanceM, totals())
        LaunchHost.tap("申领首骑")
        LaunchHost.settle(2000)
        assertTrue(LaunchHost.texts().toString(), shows("你是第一个骑完这条路的人"))
        assertEquals(user, rt.firstRide?.userId)
        LaunchHost.tap("匿名")
        LaunchHost.settle(1000)
        assertEquals(true, rt.firstRide?.anonymous)
    }

    /** J30: the app killed mid-trip, its next start navigates on from here to the same end. */
    @Test fun j30_killedMidTripResumesOnTheNextStart() {
        LaunchHost.login("13900000930")
        val rt = route(awaiting = false)
        navigateRoute(rt.id)
        ride(upTo = 4)
        // A kill leaves the resume seed on disk and nothing else: the pages' own ends (run here to
        // close them) clear the seed, which no kill runs, so it is put back as the kill left it.
        val seed = File(app.noBackupFilesDir, "navi-resume.json")
        val left = seed.readText()
        pages.reversed().forEach { it.pause().stop().destroy() }
        pages.clear()
        while (seed.exists()) LaunchHost.settle(16)
        seed.writeText(left)
        val host = NaviJobHost.launch(pages)
        fixAt(from.first + (to.first - from.first) / 3, from.second)
        LaunchHost.settle(10_000)
        val page = NaviJobHost.open(host, pages)
        assertEquals("闲林", page?.intent?.getStringExtra("dest"))
        assertTrue(NaviCompanion.navigating)
        assertEquals("我的位置", BaiduNaviManagerFactory.getRouteGuideManager().getCurrentRouteNodes()?.first()?.name)
        assertEquals("已为你接着导航到「闲林」", ShadowToast.getTextOfLatestToast())
    }
}
