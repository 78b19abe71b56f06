package cn.galnevia.app.ui.nav

import android.content.Context
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.navi.SegmentPlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import stubs.server.Db
import stubs.server.StubServer
import java.time.Instant

/** F2: the along-route rows (补给舱) of the plan review NaviLauncher shows, against the stand-in server's v1/nav/along. */
@RunWith(RobolectricTestRunner::class)
class AlongJobTest {
    private val plan = SegmentPlan.single(AiPlanPt(30.2741, 120.0721, "西溪湿地"), AiPlanPt(30.3189, 120.0598, "余杭区"), "测试")
        .copy(previewFirst = true)

    private var app: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @After fun down() { app?.pause()?.stop()?.destroy() }

    @Before fun up() {
        StubServer.startForApp()
        // The home screen runs infinite transitions: frames come with the clock, not all at once.
        ShadowChoreographer.setPaused(true)
        // The device is online (Robolectric's network has no capabilities of its own).
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        MainActivity.recordAgreement(ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
    }

    private fun login(phone: String): String = runBlocking {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    /** The app starts (config from the stand-in), and the plan goes through NaviLauncher to its review. */
    private fun review(): List<String> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
        LaunchHost.settle(1500)
        main.setContent { NaviLauncher(plan, onDone = {}) }
        LaunchHost.settle(4000)
        return LaunchHost.texts()
    }

    @Test fun f2_freeRidersSeeTheRowsLocked() {
        login("13900000911")
        val t = review()
        assertTrue(t.toString(), t.any { it.contains("会员可看") })
    }

    /** Members see 沿途加油 with the stations along the route, listed when the row is opened. */
    @Test fun f2_membersSeeTheFuelRow() {
        val id = login("13900000912")
        synchronized(Db) { Db.users[id]?.memberUntil = Instant.now().plusSeconds(86_400).toString() }
        runBlocking { MembershipStore.refresh() }
        val t = review()
        assertTrue(t.toString(), t.any { it.contains("沿途 2 座加油站") })
        assertTrue(LaunchHost.tap("沿途 2 座加油站"))
        LaunchHost.settle(1000)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().containsAll(listOf("2 公里处加油站", "4 公里处加油站")))
    }
}
