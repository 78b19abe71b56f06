/*
 * Drives the message center against the stub server's Db: a comment message with a route id is
 * seeded for a logged-in account, and the screen is shown through MeJobHost. The test then waits
 * for the row and for the account's messages to turn read, taps the row to open its route, and
 * swipes it away. Every read or write of Db here is done inside synchronized(Db).
 */
package cn.galnevia.app.ui.notifications

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.ui.me.MeJobHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Db
import stubs.server.notify

/** E1: the message center lists the account's messages, marks them read, opens a message's route and deletes a message. */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class NotificationsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun listsMarksReadAndOpensTheRoute() {
        val uid = MeJobHost.login("13900000901")
        // The seeded message carries routeId r-temp, which is the value the tap below must hand to
        // onOpenRoute.
        synchronized(Db) { notify(uid, null, "comment", "老王 评论了你的路线《临安三桥环线》", routeId = "r-temp") }
        var opened: String? = null
        MeJobHost.show { NotificationsScreen(onOpenRoute = { opened = it }) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("评论了你的路线", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // No tap is made before this wait: showing the list must be enough for every message of
        // this account to end up read in Db within five seconds.
        rule.waitUntil(5_000) { synchronized(Db) { Db.notifications.filter { it.userId == uid }.all { it.read } } }
        rule.onNodeWithText("老王 评论了你的路线《临安三桥环线》").performClick()
        assertEquals("r-temp", opened)
        // Opening the route must leave the message in place; only the swipe below removes it.
        assertTrue(synchronized(Db) { Db.notifications.any { it.userId == uid } })
        // A swipe to the left deletes the message on the server.
        rule.onNodeWithText("老王 评论了你的路线《临安三桥环线》").performTouchInput { swipeLeft() }
        // Passes only once Db holds no message at all for this account.
        rule.waitUntil(5_000) { synchronized(Db) { Db.notifications.none { it.userId == uid } } }
    }
}
