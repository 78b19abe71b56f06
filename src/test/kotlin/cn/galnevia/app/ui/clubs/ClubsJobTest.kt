/*
 * Drives the club pages of the 约伴 tab end to end under Robolectric, at a fixed phone screen size.
 * Each test seeds users, clubs, comments or applications through the REST API with
 * SocialJobHost.call, signs the app in, and reaches a club page by deep link through openClub.
 * Steps then tap and type by visible text and wait with settleUntil. Each outcome is checked
 * twice: in the server's Db and on screen. Reads of several Db fields together take the Db lock.
 * Sharing is checked through the intents Robolectric records, with WeChat absent in one test and
 * installed in another.
 */
package cn.galnevia.app.ui.clubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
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
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Db

/** 俱乐部 from the 约伴 tab: create (C3), join and apply (C5), comments (C7), view and share (C4, C9), the owner's review and settings (C11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class ClubsJobTest {
    /**
     * Closes every app LaunchHost started, after each test.
     */
    @After fun close() = LaunchHost.closeApps()

    /**
     * Creates a club as the user behind token, through the API, and returns the id parsed from the
     * reply. Every club gets the same intro and city region and starts with joinMode open, as the
     * owner-settings test reads it. approval = true follows with a PATCH to approval, which turns
     * 加入 into an application.
     */
    private fun club(token: String, name: String, approval: Boolean = false): String {
        val id = id(call("POST", "v1/clubs", """{"name":"$name","intro":"周末跑山","cityRegionId":"110100"}""", token))
        if (approval) call("PATCH", "v1/clubs/$id", """{"joinMode":"approval"}""", token)
        return id
    }

    /**
     * Jumps to the club page by deep link instead of tapping through lists, then waits until the
     * until text shows. On timeout the assertion message is the list of on-screen texts.
     */
    private fun openClub(id: String, until: String) {
        RouteDeepLink.open(RouteDeepLink.Target.Club(id))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows(until) })
    }

    @Test fun aMemberCreatesAClubFromTheClubModeAndItsPageOpens() {
        val me = SocialJobHost.login("13900000301")
        // Gives this account 30 days of membership in Db, under its lock, before the app loads the
        // account.
        synchronized(Db) { Db.users[me]?.memberUntil = Instant.now().plus(Duration.ofDays(30)).toString() }
        SocialJobHost.launchOn("约伴")
        // exact = true asks for a text that is 俱乐部 and nothing more.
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

        // Waits on the server's record, not the screen. single then fails if the name was stored
        // more than once.
        assertTrue(settleUntil { Db.clubs.values.any { it.name == "京北摩友会" } })
        val club = synchronized(Db) { Db.clubs.values.single { it.name == "京北摩友会" } }
        // 北京市 is a municipality: the picker takes it at the province level.
        assertEquals(me to "110000", club.ownerId to club.cityId)
        // The form gives way to the new club's page.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("京北摩友会") && !shows("所在城市") })
    }

    @Test fun aRiderJoinsAnOpenClubCommentsAndAppliesToOneThatReviews() {
        // other yields a second account's token and user id without touching the app's session.
        // login signs the app in and yields the user id compared against members below.
        val (owner, _) = SocialJobHost.other("13900000302")
        val (owner2, _) = SocialJobHost.other("13900000303")
        val open = club(owner, "延庆摩友会")
        val reviewed = club(owner2, "怀柔摩友会", approval = true)
        val me = SocialJobHost.login("13900000304")
        SocialJobHost.launchOn("约伴")

        openClub(open, "加入俱乐部")
        assertTrue(tap("加入俱乐部"))
        // An open club takes the rider at once: the user id appears in members with no review.
        assertTrue(settleUntil { me in Db.clubs.getValue(open).members })
        // A member now: an empty comment is not sent, a typed one is posted and listed.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("还没有留言") })
        // A send with the box still empty. The count check further down proves nothing was posted.
        assertTrue(tap("发送", exact = true))
        LaunchHost.settle(300)
        assertTrue(type("说点什么", "周日七点集合"))
        assertTrue(tap("发送", exact = true))
        assertTrue(settleUntil { Db.clubs.getValue(open).commentIds.any { Db.comments[it]?.text == "周日七点集合" } })
        // Exactly one comment: only the typed one reached the server.
        assertEquals(1, synchronized(Db) { Db.clubs.getValue(open).commentIds.size })
        assertTrue(settleUntil { shows("周日七点集合") && !shows("还没有留言") })

        openClub(reviewed, "申请加入")
        assertTrue(tap("申请加入"))
        assertTrue(settleUntil { shows("提交申请") })
        assertTrue(type("附一句话", "常跑白河峡谷"))
        assertTrue(tap("提交申请"))
        // On the approval club the tap files an application carrying the typed message. The page
        // then shows the wait instead of membership.
        assertTrue(settleUntil { Db.clubs.getValue(reviewed).apps.any { it.userId == me && it.message == "常跑白河峡谷" } })
        assertTrue(settleUntil { shows("已申请,等待会长同意") })
    }

    @Test fun theOwnerDeletesAMembersCommentOnTheClubPage() {
        SocialJobHost.login("13900000305")
        // The club is created with the app's own session token, so the signed-in user owns it.
        val id = club(ProfileStore.sessionToken!!, "密云摩友会")
        val (rider, _) = SocialJobHost.other("13900000306")
        call("POST", "v1/clubs/$id/join", null, rider)
        // The rider joins first, then posts over the API. The reply's id is a JSON value, so
        // quotes are trimmed before it is parsed as the Long kept in commentIds.
        val cid = call("POST", "v1/clubs/$id/comments", """{"text":"周六谁去雾灵山"}""", rider)["id"]!!.toString().trim('"')
        SocialJobHost.launchOn("约伴")

        openClub(id, "周六谁去雾灵山")
        assertTrue(tap("更多", exact = true))
        LaunchHost.settle(300)
        // 删除 appears twice in turn: first in the 更多 menu, then as the confirm button of the 删除这条留言
        // dialog.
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
        // The launched activity is kept because its shadow records the intent the share starts.
        val activity = SocialJobHost.launchOn("约伴")

        openClub(id, "平谷摩友会")
        // A non-member still gets the club page but sees 加入后可见.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("加入后可见") })
        assertTrue(tap("分享", exact = true))
        LaunchHost.settle(300)
        // WeChat is not installed here: the invite goes to the system share sheet.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT. Its text must start with the
        // club name in 「」 and contain the /c/<id> invite path.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("「平谷摩友会」") && "/c/$id" in text)
    }

    @Test fun withWeChatInstalledMomentsGetsTheClubsLinkCard() {
        val (owner, _) = SocialJobHost.other("13900000313")
        val id = club(owner, "顺义摩友会")
        SocialJobHost.login("13900000314")
        // WeChat as the SDK checks it: the package signed with Tencent's certificate.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Installs, in the shadow package manager, a package named com.tencent.mm signed with
        // WECHAT_CERT. With it the share panel offers 朋友圈 instead of going straight to the chooser
        // as in the test above.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            signatures = arrayOf(Signature(WECHAT_CERT))
        })
        SocialJobHost.launchOn("约伴")

        openClub(id, "顺义摩友会")
        assertTrue(tap("分享", exact = true))
        assertTrue(settleUntil { shows("朋友圈") })
        assertTrue(tap("朋友圈", exact = true))
        // The SDK hands the request to WeChat's entry activity.
        var sent: Intent? = null
        // Polls the application's shadow for started activities. Once an intent is taken it is
        // kept, and the wait ends when its component lies in the WeChat package.
        assertTrue(settleUntil { sent = sent ?: shadowOf(app).nextStartedActivity; sent?.component?.packageName == "com.tencent.mm" })
        val req = sent!!
        assertEquals(1, req.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)) // WXSceneTimeline
        // The card's title is the club name.
        assertEquals("顺义摩友会", req.getStringExtra("_wxobject_title"))
        // The card links to the club path followed by a query string.
        assertTrue("/c/$id?" in req.getStringExtra("_wxwebpageobject_webpageUrl")!!)
        // The share panel closes after the request goes out.
        assertTrue(settleUntil { !shows("朋友圈") })
    }

    @Test fun theOwnerAsksForApprovalAndUploadsTheGroupQr() {
        SocialJobHost.login("13900000315")
        val id = club(ProfileStore.sessionToken!!, "房山摩友会")
        val activity = SocialJobHost.launchOn("约伴")

        openClub(id, "房山摩友会")
        assertTrue(tap("设置", exact = true))
        assertTrue(settleUntil { shows("加入方式") })
        // The join-mode choice is held in the form: after the refused save below, the server still
        // has joinMode open.
        assertTrue(tap("需会长同意", exact = true))
        assertTrue(tap("上传群二维码"))
        LaunchHost.settle(300)
        // The upload button started a picker for a result. Answering it with RESULT_OK and a file
        // URI to a 240×240 JPEG written to the cache directory completes the pick.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        val qr = File(activity.cacheDir, "qr.jpg").also { ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(qr)))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("已上传") })
        // A malformed WeChat ID is refused before anything is sent.
        assertTrue(type("选填", "九溪 群!"))
        assertTrue(tap("保存", exact = true))
        assertTrue(settleUntil { shows("微信号只能是字母、数字、下划线或连字符") })
        assertEquals("open", Db.clubs.getValue(id).joinMode)
        assertTrue(tap("知道了", exact = true))
        // type finds the field by its current text, here the refused value, and empties it. With
        // the optional field blank, the same save passes.
        assertTrue(type("九溪 群!", ""))
        assertTrue(tap("保存", exact = true))
        // Saved as one patch: a new rider's 加入 is now an application (as in the test above).
        assertTrue(settleUntil { Db.clubs.getValue(id).let { it.joinMode == "approval" && it.qrUrl != null } })
        // Back on the club page the members' contact card offers the group QR.
        assertTrue(settleUntil { shows("已保存") })
        assertTrue(tap("知道了", exact = true))
        assertTrue(tap("返回", exact = true))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("群二维码") && shows("联系方式") })
    }

    @Test fun theOwnerApprovesAnApplicationFromMemberManagement() {
        SocialJobHost.login("13900000309")
        val id = club(ProfileStore.sessionToken!!, "门头沟摩友会", approval = true)
        val (rider, riderId) = SocialJobHost.other("13900000310")
        // The application is filed over the API before launch, so member management lists it on
        // first load.
        call("POST", "v1/clubs/$id/applications", """{"message":"想一起跑妙峰山"}""", rider)
        SocialJobHost.launchOn("约伴")

        openClub(id, "门头沟摩友会")
        assertTrue(tap("设置", exact = true))
        assertTrue(settleUntil { shows("俱乐部设置") })
        assertTrue(tap("成员管理"))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("想一起跑妙峰山") })
        assertTrue(tap("同意", exact = true))
        // Approving moves the applicant's user id into members.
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
        // The application just filed is found by the rider's id and rejected by the owner over the
        // API. The page opened before this still offers 申请加入.
        val aid = synchronized(Db) { Db.clubs.getValue(id).apps.single { it.userId == me }.id }
        call("POST", "v1/clubs/$id/applications/$aid/reject", null, owner)

        assertTrue(tap("申请加入"))
        assertTrue(settleUntil { shows("提交申请") })
        assertTrue(tap("提交申请"))
        // The server refuses the submit, and the page reloads into the cooldown message rather
        // than showing an error.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("申请未通过,7 天后可以再申请") })
        // Still one application from this rider: the refused submit added none.
        assertEquals(1, synchronized(Db) { Db.clubs.getValue(id).apps.count { it.userId == me } })
    }

    /**
     * Signature takes a certificate given as a hex string, so WECHAT_CERT is passed unchanged.
     */
    private companion object {
        /** WeChat's signing certificate, which the SDK compares before it hands WeChat a request. */
        const val WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
