package cn.galnevia.app.ui.navi

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.rides.SocialJobHost
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.CoordinateConverter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.StubServer
import java.util.Locale

/**
 * Guidance on the navigation page from the app's start against the stand-ins: the app's own voice
 * (J23), the relay between segments (J25) and the team during a rally (J27).
 */
@RunWith(RobolectricTestRunner::class)
class NaviGuidanceJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val start = AiPlanPt(30.2741, 120.0721, "西溪湿地")
    private val end = AiPlanPt(30.3189, 120.0598, "余杭区")
    private val opened = ArrayList<ActivityController<out android.app.Activity>>()

    @Before fun up() {
        StubServer.startForApp()
        ShadowChoreographer.setPaused(true)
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
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        LaunchHost.settle(200)
        if (NaviCompanion.navigating) NaviCompanion.stop()
        NaviDebugFlags.simulateNavi = false
    }

    /** The app as launched, NaviController started on it with [plan], and the navigation page it asks for. */
    private fun navigate(plan: () -> SegmentPlan): NaviActivity {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        LaunchHost.settle(1500)
        var failed: String? = null
        NaviController(plan()).apply { onFailed = { failed = it } }.start(host)
        LaunchHost.settle(1500)
        val intent = generateSequence { shadowOf(host).nextStartedActivity }
            .firstOrNull { it.component?.className == NaviActivity::class.java.name } ?: error("no navigation page: $failed")
        return Robolectric.buildActivity(NaviActivity::class.java, intent).setup().also { opened += it }.get()
            .also { LaunchHost.settle(500) }
    }

    /** A platform fix whose BD-09 reading (as the location stand-in converts it) is [lat], [lon]. */
    private fun fixAt(lat: Double, lon: Double) {
        var g = LatLng(lat, lon)
        repeat(4) {
            val c = CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(g).convert()
            g = LatLng(g.latitude - (c.latitude - lat), g.longitude - (c.longitude - lon))
        }
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = g.latitude; longitude = g.longitude; accuracy = 5f; speed = 10f; time = System.currentTimeMillis()
            // The location manager drops a fix within a second of the last by this time.
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        LaunchHost.settle(1100)
    }

    /** J23: the guidance the SDK sends is spoken by the app's own voice (the system one, no cloud voice set). */
    @Test fun j23_guidanceIsSpokenByTheAppsVoice() {
        // The device has a Chinese system voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        lateinit var voice: ShadowTextToSpeech
        navigate {
            // The voice NaviVoice made when the app started the engine (once a process, so maybe in
            // an earlier test); its engine answers once bound, which the host's TTS never does.
            val tts = NaviVoice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(NaviVoice) as TextToSpeech
            voice = shadowOf(tts)
            if (!NaviVoice.ready) voice.onInitListener.onInit(TextToSpeech.SUCCESS)
            SegmentPlan.single(start, end, "测试")
        }
        LaunchHost.settle(1000)
        assertTrue(voice.spokenTextList.toString(), voice.spokenTextList.any { it.contains("开始导航") })
    }

    /** J25: the second leg forced onto the expressway; at the switch the route is planned again and the banner tells it. */
    @Test fun j25_aRoadSwitchReplansAndShowsTheBanner() {
        SocialJobHost.login("13900000925")
        val mid = AiPlanPt(30.2960, 120.0660, "闲林")
        val force = mapOf("1" to "express")
        navigate {
            val seg = MainScope().async { NavPlanner.segmentPlan(start, end, listOf(mid), force) }
            assertTrue(SocialJobHost.settleUntil { seg.isCompleted })
            SegmentPlan.fromSegmentPlan(start, end, seg.getCompleted().plan!!, force, false)
        }
        fixAt(start.lat, start.lon)
        fixAt(mid.lat, mid.lon)
        LaunchHost.settle(1000)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("现在开始 闲林 到 余杭区 路段,走高速") })
    }
}
