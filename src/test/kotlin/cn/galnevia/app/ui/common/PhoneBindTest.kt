/*
 * Runs the phone gate end to end. A rider whose user record has no phone posts a ride comment
 * through PhoneGate.guarded. The bind sheet appears and the call stays suspended. The test then
 * binds a new number by SMS through the sheet, and the same call completes. The local type helper
 * finds a text field by a label text in its subtree and sets it through the SetText semantics
 * action.
 */
package cn.galnevia.app.ui.common

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.CommentBody
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Db
import stubs.server.StubServer

/** A7: publishing without a bound phone opens the bind sheet; after SMS bind the publish goes through. */
@RunWith(RobolectricTestRunner::class)
class PhoneBindTest {
    /**
     * Closes the apps LaunchHost started, after each test.
     */
    @After fun close() = LaunchHost.closeApps()

    /** Types [text] into the field labelled [label] on screen. */
    private fun type(label: String, text: String) {
        // Nodes from all roots are taken in reverse root order. last then picks the final editable
        // node whose subtree holds a Text equal to label, and throws if none matches.
        val field = LaunchHost.roots().reversed().flatMap { LaunchHost.nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .last { n -> n.config.getOrNull(SemanticsActions.SetText) != null && LaunchHost.nodes(n).any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label } }
        // Calls the field's SetText action directly, replacing its text in one step.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    @Test fun commentWithoutPhoneAsksToBindThenGoesThrough() {
        StubServer.startForApp()
        val (hostToken, _) = TestAccounts.smsLogin("13800000041")
        val ride = TestAccounts.post("v1/rides", """{"title":"周日千岛湖","meetPoint":"淳安"}""", hostToken)
        val (token, uid) = TestAccounts.smsLogin("13800000042")
        // After an SMS login the phone is cleared on the server record. The app session is set for
        // this user directly rather than through the login screen.
        Db.users.getValue(uid).phone = null // an account that never bound a phone
        ProfileStore.setSession(token, "阿杰", accountId = uid)

        TestAccounts.openApp()
        var posted: Comment? = null
        // The guarded call runs in its own coroutine so the test can drive the sheet. posted stays
        // null until the gate lets the request through.
        MainScope().launch { posted = PhoneGate.guarded { Api.service.postRideComment(ride, CommentBody("阿杰", "周六见")) } }
        LaunchHost.settle(1500)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().contains("根据国家规定,发布内容前需绑定手机号"))
        assertNull(posted)

        type("手机号", "13800000043")
        LaunchHost.settle(100)
        assertTrue(LaunchHost.tap("获取验证码"))
        LaunchHost.settle(1500)
        // The code is read back from the server's table of sent codes, where the pair's first
        // holds it.
        type("验证码", Db.smsCodes.getValue("13800000043").first)
        LaunchHost.settle(100)
        assertTrue(LaunchHost.tap("绑定"))
        LaunchHost.settle(2500)

        // The comment suspended at the gate was sent after binding, with no second call from the
        // test.
        assertNotNull(posted)
        assertEquals("13800000043", Db.users.getValue(uid).phone)
        // No call is left waiting at the gate.
        assertNull(PhoneGate.pending)
    }
}
