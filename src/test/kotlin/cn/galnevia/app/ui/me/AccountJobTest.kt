/*
 * Drives the profile and account-status pages through their session, deletion, appeal and
 * profile-edit flows, each after MeJobHost.login has made a session on the server. Server records
 * in Db are seeded or read under the Db lock. Each check waits either for a text on screen or for
 * the expected Db or ProfileStore state.
 */
package cn.galnevia.app.ui.me

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Gender
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.ui.me.MeJobHost.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.Db

/** A3–A6 from the profile and account-status pages, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class AccountJobTest {
    /**
     * Creates no activity itself: MeJobHost.show builds one and sets its content, and the rule
     * finds nodes in it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * True when any node's text contains text; used as a polling condition and for plain checks.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A session of [phone] on another device; its token. */
    private fun otherDevice(phone: String): String = runBlocking {
        // Sending makes the server store a code for phone, and verifying with the first element of
        // that Db entry opens a second session whose token is returned.
        Api.service.smsSend(SmsSendBody(phone))
        Api.service.smsVerify(SmsVerifyBody(phone, synchronized(Db) { Db.smsCodes.getValue(phone).first })).token
    }

    @Test fun logsOutOtherDevicesThenThisOne() {
        val phone = "13900000201"
        val other = otherDevice(phone)
        MeJobHost.login(phone)
        val mine = ProfileStore.sessionToken!!
        MeJobHost.show { ProfileScreen(onBack = {}, onOpenLogin = {}) }
        // Waits until the page counts the session made by otherDevice as one other device.
        rule.waitUntil(5_000) { shows("还有 1 台") }
        rule.onNodeWithText("退出其他设备").performScrollTo().performClick()
        // hasText matches the whole text by default, so this picks the dialog's 退出 button rather
        // than 退出其他设备 or 退出登录.
        rule.onNode(hasText("退出") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shows("其他设备已退出登录,本机不受影响") }
        // Logging out the other devices sets that session's revoked value to logout_all.
        assertEquals("logout_all", Db.sessions.getValue(other).revoked)

        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.onNode(hasText("退出") and hasClickAction()).performClick()
        // This device's own session must be removed from Db, not just marked; waitFor reads it
        // under the Db lock.
        rule.waitFor { !Db.sessions.containsKey(mine) }
        assertFalse(ProfileStore.isLoggedIn)
    }

    @Test fun deletesTheAccount() {
        val uid = MeJobHost.login("13900000301")
        MeJobHost.show { ProfileScreen(onBack = {}, onOpenLogin = {}) }
        rule.onNodeWithText("注销账号").performScrollTo().performClick()
        rule.onNode(hasText("删除") and hasClickAction()).performClick()
        rule.waitFor { !Db.users.containsKey(uid) }
        rule.waitUntil(5_000) { !ProfileStore.isLoggedIn }
    }

    @Test fun suspendedAccountSubmitsAnAppeal() {
        val uid = MeJobHost.login("13900000401")
        // Banned is set before the screen opens, so its first status load reports the suspension.
        synchronized(Db) { Db.users.getValue(uid).banned = true }
        MeJobHost.show { AccountStatusScreen(onBack = {}, onLogin = {}) }
        rule.waitUntil(5_000) { shows("账号已被暂停使用") }
        // onNode needs exactly one match, so the appeal field must be the page's only editable
        // node.
        rule.onNode(hasSetTextAction()).performTextInput("这个号一直只有我自己在用")
        rule.onNode(hasText("提交申诉") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(5_000) { shows("申诉已提交") }
        // The appeal lands in Db.feedback with the user's id inside its userId value.
        assertTrue(Db.feedback.any { it["userId"].toString().contains(uid) })
    }

    @Test fun editsNicknameGenderAndBio() {
        val uid = MeJobHost.login("13900000501")
        MeJobHost.show { ProfileScreen(onBack = {}, onOpenLogin = {}) }
        // The field starts with the default nickname MeJobHost.login signs up with; the IME action
        // on the next line submits the new one.
        rule.onNode(hasSetTextAction() and hasText("阿杰")).performTextReplacement("山路老王")
        rule.onNode(hasSetTextAction() and hasText("山路老王")).performImeAction()
        // The app applies the server's answer on the main thread: let its looper run while waiting.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ProfileStore.profile.nickname == "山路老王" }
        // The placeholder goes once the field has focus, so the field is held by its node id.
        val bioId = rule.onNode(hasSetTextAction() and hasText("如:浙西摩友", substring = true)).fetchSemanticsNode().id
        rule.onNode(SemanticsMatcher("bio field") { it.id == bioId }).apply { performTextInput("浙西摩友"); performImeAction() }
        rule.onNode(hasText("女") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals("山路老王", ProfileStore.profile.nickname)
        assertEquals("浙西摩友", ProfileStore.profile.bio)
        assertEquals(Gender.female, ProfileStore.profile.gender)
    }
}
