/*
 * Runs the Me pages one per test. Each test signs in through MeJobHost.login or stays signed out,
 * and seeds server state either directly in Db and RouteStore or through Api.service calls. It
 * shows one screen with MeJobHost.show, then waits for a text, a callback flag, or the expected
 * server or store state. Direct Db changes are made under the Db lock, the same lock
 * MeJobHost.waitFor holds while checking.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.CheckinBody
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.OfflineMapStore
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.navi.voice.TtsConfig
import cn.galnevia.app.ui.me.MeJobHost.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Db
import stubs.server.RouteStore
import stubs.server.Sync
import java.time.Instant

/** C1–C12: the Me pages, each against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class MePagesJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A published route starting in Hangzhou; its id. */
    private fun route(title: String): String = synchronized(Db) {
        // Adds a route to RouteStore with two points, the first at 30.27, 120.15, under the Db
        // lock; the tests use it for check-ins, favourites and route detail.
        RouteStore.add(null, "野径", title).also { it.points = listOf(30.27 to 120.15, 30.32 to 120.21) }.id
    }

    /** Another rider signed up by SMS (not signed in here); the user id. */
    private fun otherRider(phone: String, nickname: String): String = runBlocking {
        // Signs up a second user with a nickname through the SMS calls and returns only that
        // user's id, used as a target to block or open.
        Api.service.smsSend(SmsSendBody(phone))
        Api.service.smsVerify(SmsVerifyBody(phone, synchronized(Db) { Db.smsCodes.getValue(phone).first }, nickname)).user.id
    }

    @Test fun achievementsLightTheFirstCheckinBadge() {
        MeJobHost.login("13900000801")
        // The check-in is made before the screen opens, so its first load should show one badge
        // unlocked.
        runBlocking { Api.service.checkinRoute(route("天目山环线"), CheckinBody("阿杰")) }
        MeJobHost.show { AchievementsScreen(onBack = {}) }
        rule.waitUntil(5_000) { shows("已解锁 1 /") }
    }

    @Test fun footprintListsACheckinAndCancelsIt() {
        MeJobHost.login("13900000802")
        val id = route("莫干山环线")
        runBlocking { Api.service.checkinRoute(id, CheckinBody("阿杰")) }
        MeJobHost.show { FootprintScreen(onBack = {}, onOpenRouteDetail = {}) }
        rule.waitUntil(5_000) { shows("莫干山环线") }
        assertTrue(shows("点亮省份 1/"))
        // The first tap is on the footprint row's button. The second again takes the last matching
        // node, expected to be the confirmation's button, after which the route's check-ins in Db
        // must be empty.
        rule.onAllNodes(hasText("取消打卡") and hasClickAction()).onLast().performScrollTo().performClick()
        rule.onAllNodes(hasText("取消打卡") and hasClickAction()).onLast().performClick()
        rule.waitFor { Db.routes.getValue(id).checkins.isEmpty() }
    }

    @Test fun favouritesListTheSavedRoute() {
        MeJobHost.login("13900000803")
        val id = route("富春江沿线")
        // Favouriting through the API before the screen opens puts the route in the list the page
        // loads.
        runBlocking { Api.service.toggleFavorite(id) }
        var opened: String? = null
        MeJobHost.show { FavoritesScreen(onBack = {}, onRoute = { opened = it }, onLogin = {}) }
        rule.waitUntil(5_000) { shows("富春江沿线") }
        rule.onNodeWithText("富春江沿线").performClick()
        assertEquals(id, opened)
    }

    @Test fun blockedRiderIsListedAndUnblocked() {
        val other = otherRider("13900000894", "被拉黑的骑手")
        val uid = MeJobHost.login("13900000804")
        // The block is made through the API before the page opens, so the page lists the blocked
        // rider by nickname.
        runBlocking { Api.service.blockUser(BlockBody(other)) }
        MeJobHost.show { BlockedUsersScreen(onBack = {}) }
        rule.waitUntil(5_000) { shows("被拉黑的骑手") }
        rule.onNode(hasText("解除") and hasClickAction()).performClick()
        rule.waitFor { Db.users.getValue(uid).blocked.isEmpty() }
    }

    @Test fun notificationPreferenceIsSaved() {
        val uid = MeJobHost.login("13900000805")
        MeJobHost.show { NotificationSettingsScreen(onBack = {}) }
        // The switches stay disabled until the saved preferences have been read.
        rule.waitUntil(5_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 3 }
        // The second switch is the one whose change is stored under rally in the user's
        // notificationPrefs, compared as text.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitFor { Db.users.getValue(uid).notificationPrefs?.get("rally")?.toString() == "false" }
    }

    @Test fun rideSyncTurnsOnAfterConsent() {
        val uid = MeJobHost.login("13900000806")
        MeJobHost.show { CloudSyncScreen(onBack = {}, onLogin = {}) }
        rule.waitUntil(5_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // Turning sync on first asks for consent; the server's Sync record is expected enabled
        // only after 同意并开启.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNode(hasText("同意并开启") and hasClickAction()).performClick()
        rule.waitFor { Sync.of(Db.users.getValue(uid)).enabled }
    }

    @Test fun loggedOutSyncSwitchAsksForLogin() {
        var asked = false
        MeJobHost.show { CloudSyncScreen(onBack = {}, onLogin = { asked = true }) }
        // With no session, the switch is expected to call onLogin.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(3_000) { asked }
    }

    @Test fun feedbackIsSubmitted() {
        MeJobHost.login("13900000807")
        var left = false
        MeJobHost.show { FeedbackScreen(onBack = { left = true }) }
        // The first editable field is the feedback text.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("导航到一半断了")
        rule.onNode(hasText("提交反馈") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(5_000) { shows("已收到,谢谢反馈") }
        assertTrue(Db.feedback.any { it["text"].toString().contains("导航到一半断了") })
        rule.onNodeWithText("好的").performClick()
        assertTrue(left)
    }

    @Test fun systemVoiceIsChosen() {
        MeJobHost.show { NaviVoiceSettingsScreen(onBack = {}) }
        rule.onNodeWithText("系统语音").performClick()
        // The value is read right after the click, with no wait.
        assertEquals("system", TtsConfig.chosen)
    }

    @Test fun memberDownloadsAnOfflineCity() {
        val uid = MeJobHost.login("13900000810")
        // Membership ends one day (86,400 s) from now; refresh must report success and isPaid
        // before the page opens.
        synchronized(Db) { Db.users[uid]?.memberUntil = Instant.now().plusSeconds(86_400).toString() }
        assertTrue(runBlocking { MembershipStore.refresh() } && MembershipStore.isPaid)
        MeJobHost.show { OfflineMapScreen(onBack = {}, onOpenMembership = {}) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("下载") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("下载") and hasClickAction())[0].performClick()
        // Pause is tapped only after a download has entered OfflineMapStore.inFlight.
        rule.waitUntil(3_000) { OfflineMapStore.inFlight.isNotEmpty() }
        rule.onNode(hasText("暂停") and hasClickAction()).performClick()
        rule.waitUntil(3_000) { shows("已暂停") }
    }

    @Test fun riderCardOptionsAreKeptAndAnotherRidersCardOpens() {
        val other = otherRider("13900000891", "老周")
        MeJobHost.login("13900000811")
        MeJobHost.show {
            // Both composables share one content block: the share screen for this user and a
            // tappable text that opens the other rider's card.
            RiderCardShareScreen(riderCardModel(true, null, null, 0), onBack = {})
            RiderCardTap(other, null) { Text("看看老周", it) }
        }
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // Toggling the second option is saved at once to the galnevia preferences under
        // RiderShareOptions.KEY as the string 1101.
        assertEquals("1101", prefs.getString(RiderShareOptions.KEY, null))
        rule.onNodeWithText("看看老周").performClick()
        rule.waitUntil(5_000) { shows("老周") && shows("关闭") }
    }

    @Test fun aLoggedOutCommentOnARouteOpenedInMeAsksForLogin() {
        // A snapshot list that MeNavContent reads and pushes onto, starting at Home with a route
        // detail on top, with no one signed in.
        val stack = mutableStateListOf<MeRoute>(MeRoute.Home, MeRoute.RouteDetail(route("钱江源线")))
        MeJobHost.show {
            MeNavContent(stack.last(), stack, {}, remember { MeViewModel() }, rememberSaveableStateHolder(), {}, MembershipStore.membership, false, {}, {})
        }
        rule.waitUntil(5_000) { shows("还没有评论") }
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("路面很好")
        rule.onNode(hasText("发送") and hasClickAction()).performClick()
        // Sending while signed out must push MeRoute.Login onto the stack.
        rule.waitUntil(3_000) { stack.last() == MeRoute.Login }
        rule.waitForIdle()
    }

    @Test fun savedRouteOpensItsPreview() {
        MeJobHost.login("13900000812")
        // Saved with vibe lake; the Me page must show the 湖景 label for it, and the preview must
        // not show the raw value.
        RouteLibrary.save(SavedRoute(title = "千岛湖 · 淳安", points = listOf(AiPlanPt(29.6, 119.0, "淳安"), AiPlanPt(29.7, 118.9, "千岛湖")), vibe = "lake"))
        var opened: SavedRoute? = null
        MeJobHost.show { MeScreen(onOpenSavedRoute = { opened = it }) }
        assertTrue(shows("湖景"))
        rule.onNodeWithText("千岛湖 · 淳安").performScrollTo().performClick()
        assertEquals("千岛湖 · 淳安", opened?.title)
        // A second activity shows the preview of the route the tap passed out.
        MeJobHost.show { SavedRoutePreviewScreen(opened!!, onBack = {}) }
        // The preview joins the first and last point names with an arrow.
        rule.waitUntil(3_000) { shows("淳安 → 千岛湖") }
        // No missing-endpoint message, since the route has both a start and an end.
        assertFalse(shows("缺少起终点"))
        assertFalse(shows("lake"))
    }
}
