package cn.galnevia.app.ui.navi

import android.Manifest
import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import cn.galnevia.app.ui.rally.RallyForegroundService
import cn.galnevia.app.ui.rally.RallyLive
import cn.galnevia.app.ui.rides.SocialJobHost
import com.baidu.mapapi.map.Marker
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.jsonPrimitive
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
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
    private val pages = ArrayList<ActivityController<*>>()
    private val services = ArrayList<ServiceController<RallyForegroundService>>()

    @Before fun up() {
        NaviJobHost.online()
        NaviDebugFlags.simulateNavi = true
    }

    @After fun down() {
        NaviJobHost.close(pages)
        services.forEach { it.destroy() }
        NaviDebug.applyTestTools(false)
        NaviDebugFlags.fakeTeammates = false
        NaviDebugFlags.simulateNavi = false
    }

    /** The app as launched, NaviController started on it with [plan], and the navigation page it asks for. */
    private fun navigate(plan: () -> SegmentPlan): NaviActivity = NaviJobHost.navigate(pages, plan)

    /** The content descriptions on screen. */
    private fun described(): List<String> =
        LaunchHost.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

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

    /**
     * J27: a leader rides a departed rally on the stand-in; the foreground service's ping brings the
     * team, and the navigation page shows the teammate's pin on the map and the final-end card. A
     * real ride shows no fake teammates, even with their debug switch on.
     */
    @Test fun j27_aRallyRideShowsTheTeam() {
        val mate = SocialJobHost.other("13900000926").first
        SocialJobHost.login("13900000927")
        val me = ProfileStore.sessionToken
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val ride = SocialJobHost.id(SocialJobHost.call("POST", "v1/rides",
            """{"title":"西溪夜骑","meetPoint":"西溪湿地","meetLat":${start.lat},"meetLon":${start.lon}}""", me))
        val code = SocialJobHost.call("POST", "v1/rides/$ride/rally/open", null, me)["code"]!!.jsonPrimitive.content
        val text = SocialJobHost.call("GET", "v1/rally/consent-text", null, null)
        val share = """{"on":true,"policyVersion":"${text["version"]!!.jsonPrimitive.content}",""" +
            """"textSha256":"${text["sha256"]!!.jsonPrimitive.content}","ageConfirmed":true,"precision":"full"}"""
        SocialJobHost.call("POST", "v1/rides/$ride/rally/join", """{"code":"$code"}""", mate)
        SocialJobHost.call("POST", "v1/rides/$ride/rally/share", share, mate)
        SocialJobHost.call("POST", "v1/rides/$ride/rally/ping", """{"lat":30.2790,"lon":120.0700}""", mate)
        SocialJobHost.call("POST", "v1/rides/$ride/rally/share", share, me)
        SocialJobHost.call("POST", "v1/rides/$ride/rally/depart", null, me)
        // A tester's phone (test tools on) with the fake-teammates switch left on, on a real ride.
        NaviDebug.applyTestTools(true)
        NaviDebugFlags.fakeTeammates = true
        NaviDebugFlags.simulateNavi = false
        navigate {
            RallyForegroundService.start(app, ride)
            services += Robolectric.buildService(RallyForegroundService::class.java, shadowOf(app).nextStartedService).create()
                .also { it.startCommand(0, 1) }
            fixAt(start.lat, start.lon)
            assertTrue(SocialJobHost.settleUntil { RallyLive.snapshot?.departed == true })
            SegmentPlan.single(start, end, "测试").copy(rallyRideId = ride)
        }
        LaunchHost.settle(1500)
        // The hold button reads its label out as its description.
        assertTrue(described().toString(), described().any { it.contains("把终点定在这里(还能改 3 次)") })
        val pins = BaiduNaviManagerFactory.getMapManager().mapView.map.overlays.filterIsInstance<Marker>()
        assertTrue(pins.map { it.position }.toString(),
            pins.isNotEmpty() && pins.all { abs(it.position.latitude - 30.2790) < 1e-6 && abs(it.position.longitude - 120.0700) < 1e-6 })
    }
}
