package cn.galnevia.app.ui.clubs

import android.content.Intent
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.link.RouteDeepLink
import cn.galnevia.app.ui.rides.SocialJobHost
import cn.galnevia.app.ui.rides.SocialJobHost.call
import cn.galnevia.app.ui.rides.SocialJobHost.id
import cn.galnevia.app.ui.rides.SocialJobHost.settleUntil
import cn.galnevia.app.ui.rides.SocialJobHost.shows
import cn.galnevia.app.ui.rides.SocialJobHost.tap
import cn.galnevia.app.ui.rides.SocialJobHost.type
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Db

/** 俱乐部 from the 约伴 tab: create (C3), join and apply (C5), comments (C7), view and share (C4, C9), the owner's review (C11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class ClubsJobTest {
    @After fun close() = LaunchHost.closeApps()

    private fun club(token: String, name: String, approval: Boolean = false): String {
        val id = id(call("POST", "v1/clubs", """{"name":"$name","intro":"周末跑山","cityRegionId":"110100"}""", token))
        if (approval) call("PATCH", "v1/clubs/$id", """{"joinMode":"approval"}""", token)
        return id
    }

    private fun openClub(id: String, until: String) {
        RouteDeepLink.open(RouteDeepLink.Target.Club(id))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows(until) })
    }

    @Test fun aMemberCreatesAClubFromTheClubModeAndItsPageOpens() {
        val me = SocialJobHost.login("13900000301")
        synchronized(Db) { Db.users[me]?.memberUntil = Instant.now().plus(Duration.ofDays(30)).toString() }
        SocialJobHost.launchOn("约伴")
        assertTrue(LaunchHost.texts().toString(), tap("俱乐部", exact = true))
        LaunchHost.settle(500)
        assertTrue(tap("创建", exact = true))
        assertTrue(settleUntil { shows("创建俱乐部") })
        assertTrue(type("请输入俱乐部名称", "京北摩友会"))
        assertTrue(type("简单介绍一下", "周末一起跑山"))
        assertTrue(tap("所在城市"))
        assertTrue(settleUntil { shows("北京市") })
        assertTrue(tap("北京市", exact = true))
        LaunchHost.settle(300)
        assertTrue(tap("创建", exact = true))

        assertTrue(settleUntil { Db.clubs.values.any { it.name == "京北摩友会" } })
        val club = synchronized(Db) { Db.clubs.values.single { it.name == "京北摩友会" } }
        // 北京市 is a municipality: the picker takes it at the province level.
        assertEquals(me to "110000", club.ownerId to club.cityId)
        // The form gives way to the new club's page.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("京北摩友会") && !shows("所在城市") })
    }

    @Test fun aRiderJoinsAnOpenClubAndAppliesToOneThatReviews() {
        val (owner, _) = SocialJobHost.other("13900000302")
        val (owner2, _) = SocialJobHost.other("13900000303")
        val open = club(owner, "延庆摩友会")
        val reviewed = club(owner2, "怀柔摩友会", approval = true)
        val me = SocialJobHost.login("13900000304")
        SocialJobHost.launchOn("约伴")

        openClub(open, "加入俱乐部")
        assertTrue(tap("加入俱乐部"))
        assertTrue(settleUntil { me in Db.clubs.getValue(open).members })

        openClub(reviewed, "申请加入")
        assertTrue(tap("申请加入"))
        assertTrue(settleUntil { shows("提交申请") })
        assertTrue(type("附一句话", "常跑白河峡谷"))
        assertTrue(tap("提交申请"))
        assertTrue(settleUntil { Db.clubs.getValue(reviewed).apps.any { it.userId == me && it.message == "常跑白河峡谷" } })
        assertTrue(settleUntil { shows("已申请,等待会长同意") })
    }

    @Test fun theOwnerDeletesAMembersCommentOnTheClubPage() {
        SocialJobHost.login("13900000305")
        val id = club(ProfileStore.sessionToken!!, "密云摩友会")
        val (rider, _) = SocialJobHost.other("13900000306")
        call("POST", "v1/clubs/$id/join", null, rider)
        val cid = call("POST", "v1/clubs/$id/comments", """{"text":"周六谁去雾灵山"}""", rider)["id"]!!.toString().trim('"')
        SocialJobHost.launchOn("约伴")

        openClub(id, "周六谁去雾灵山")
        assertTrue(tap("更多", exact = true))
        LaunchHost.settle(300)
        assertTrue(tap("删除", exact = true))
        assertTrue(settleUntil { shows("删除这条留言") })
        assertTrue(tap("删除", exact = true))
        assertTrue(settleUntil { cid.toLong() !in Db.clubs.getValue(id).commentIds })
        assertTrue(settleUntil { !shows("周六谁去雾灵山") })
    }

    @Test fun aVisitorSeesTheClubLockedAndSharesItsInvite() {
        val (owner, _) = SocialJobHost.other("13900000307")
        val id = club(owner, "平谷摩友会")
        SocialJobHost.login("13900000308")
        val activity = SocialJobHost.launchOn("约伴")

        openClub(id, "平谷摩友会")
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("加入后可见") })
        assertTrue(tap("分享", exact = true))
        LaunchHost.settle(300)
        // WeChat is not installed here: the invite goes to the system share sheet.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("「平谷摩友会」") && "/c/$id" in text)
    }

    @Test fun theOwnerApprovesAnApplicationFromMemberManagement() {
        SocialJobHost.login("13900000309")
        val id = club(ProfileStore.sessionToken!!, "门头沟摩友会", approval = true)
        val (rider, riderId) = SocialJobHost.other("13900000310")
        call("POST", "v1/clubs/$id/applications", """{"message":"想一起跑妙峰山"}""", rider)
        SocialJobHost.launchOn("约伴")

        openClub(id, "门头沟摩友会")
        assertTrue(tap("设置", exact = true))
        assertTrue(settleUntil { shows("俱乐部设置") })
        assertTrue(tap("成员管理"))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("想一起跑妙峰山") })
        assertTrue(tap("同意", exact = true))
        assertTrue(settleUntil { riderId in Db.clubs.getValue(id).members })
    }

    /** Applying again within a refusal's cooldown (409): the page takes the server's word and reloads into the wait. */
    @Test fun applyingAgainWithinTheCooldownReloadsThePageIntoTheWait() {
        val (owner, _) = SocialJobHost.other("13900000311")
        val id = club(owner, "昌平摩友会", approval = true)
        val me = SocialJobHost.login("13900000312")
        SocialJobHost.launchOn("约伴")
        openClub(id, "申请加入")
        // Meanwhile the rider's application from another phone was turned down.
        call("POST", "v1/clubs/$id/applications", "{}", ProfileStore.sessionToken)
        val aid = synchronized(Db) { Db.clubs.getValue(id).apps.single { it.userId == me }.id }
        call("POST", "v1/clubs/$id/applications/$aid/reject", null, owner)

        assertTrue(tap("申请加入"))
        assertTrue(settleUntil { shows("提交申请") })
        assertTrue(tap("提交申请"))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("申请未通过,7 天后可以再申请") })
        assertEquals(1, synchronized(Db) { Db.clubs.getValue(id).apps.count { it.userId == me } })
    }
}
