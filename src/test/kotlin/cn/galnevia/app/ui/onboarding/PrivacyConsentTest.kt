/*
 * Renders PrivacyConsentScreen in a bare ComponentActivity, drives it through LaunchHost's text
 * search and taps, and counts how often each callback fires.
 */
package cn.galnevia.app.ui.onboarding

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.galnevia.app.LaunchHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** F1: the consent card after a policy update lists what changed since the agreed revision;
 *  agreeing and declining (after its confirm) reach the caller. */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    @Test fun updateCardListsChangesThenAgreeOrConfirmedDecline() {
        var agreed = 0
        var declined = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A previously agreed revision makes the screen show the update card with its list of
        // changes rather than a first-time ask.
        activity.setContent { PrivacyConsentScreen(previouslyAgreedRev = 19, onAgree = { agreed++ }, onDecline = { declined++ }) }
        LaunchHost.settle(500)
        val texts = LaunchHost.texts()
        assertTrue(texts.toString(), texts.any { it.contains("隐私政策已更新") })
        assertTrue(texts.toString(), texts.any { it.contains("功能异常记录") })

        // The first decline tap only opens the confirmation, so onDecline must not have fired yet.
        assertTrue(LaunchHost.tap("不同意"))
        LaunchHost.settle(300)
        assertEquals(0, declined)
        assertTrue(LaunchHost.tap("确认退出"))
        LaunchHost.settle(300)
        assertEquals(1, declined)

        // The screen stays composed after a confirmed decline, so agreeing still reaches onAgree.
        assertTrue(LaunchHost.tap("同意并继续"))
        LaunchHost.settle(300)
        assertEquals(1, agreed)
    }
}
