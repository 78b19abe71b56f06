package cn.galnevia.app.ui.nav

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.Db
import stubs.server.StubServer
import java.time.Instant

/** F2: the along-route rows of the plan review (补给舱), against the stand-in server's v1/nav/along. */
@RunWith(RobolectricTestRunner::class)
class AlongJobTest {
    private val raws = listOf(AlongRequest.Raw("120.0721,30.2741;120.0660,30.2960;120.0598,30.3189", 5200, 900))

    @Before fun up() {
        StubServer.startForApp()
        RemoteConfig.alongBenefits = listOf("沿途加油站")  // the stand-in's config offers no along-route benefits
    }

    private fun login(phone: String): String = runBlocking {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    private fun show(): List<String> {
        var member = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AlongRowsCard(raws, onOpenMember = { member++ }) }
        LaunchHost.settle(2000)
        return LaunchHost.texts()
    }

    @Test fun f2_freeRidersSeeTheRowsLocked() {
        login("13900000911")
        val t = show()
        assertTrue(t.toString(), t.any { it.contains("会员可看") })
    }

    @Test fun f2_membersSeeTheFuelRow() {
        val id = login("13900000912")
        Db.setPaidForTest(id, Instant.now().plusSeconds(86_400))
        runBlocking { MembershipStore.refresh() }
        val t = show()
        assertTrue(t.toString(), t.any { it.contains("沿途暂无加油站信息") })
    }
}
