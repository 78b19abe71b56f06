/*
 * Exercises the login page in two ways. An SMS sign-in uses a code read from the server's Db and
 * is checked by matching ProfileStore.accountId to the Db user with that phone. The WeChat button
 * must show one of two messages and leave the app signed out.
 */
package cn.galnevia.app.ui.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.me.MeJobHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Db

/** A1 / A2: the login page signs in by SMS code, and says that WeChat can't be used here. */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class LoginJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun smsCodeSignsInAndClosesThePage() {
        val phone = "13900000101"
        var closed = false
        // onBack is recorded because the page closes itself through it once sign-in succeeds.
        MeJobHost.show { LoginScreen(onBack = { closed = true }) }
        rule.onNode(hasText("手机号") and hasSetTextAction()).performTextInput(phone)
        rule.onNodeWithText("获取验证码").performClick()
        // The code exists only after the server handles the send; the first element of its pair is
        // the code typed next.
        rule.waitFor { Db.smsCodes.containsKey(phone) }
        rule.onNode(hasText("验证码") and hasSetTextAction()).performTextInput(Db.smsCodes.getValue(phone).first)
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        rule.waitFor { closed }
        val user = Db.users.values.single { it.phone == phone }
        assertEquals(user.id, ProfileStore.accountId)
    }

    @Test fun wechatLoginReportsWeChatMissing() {
        MeJobHost.show { LoginScreen(onBack = {}) }
        rule.onNodeWithText("微信登录").performClick()
        rule.waitUntil(3_000) {
            // Either message is accepted as the refusal.
            rule.onAllNodes(hasText("未安装微信", substring = true) or hasText("微信登录未配置", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(ProfileStore.isLoggedIn)
    }
}
