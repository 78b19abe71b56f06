/*
 * Hosts UserReportDialog alone in a bare ComponentActivity, signed in as one test rider and
 * reporting another with blockUser = true. The test picks a reason and submits, then checks Db for
 * both the report and the block.
 */
package cn.galnevia.app.ui.common

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.rememberCoroutineScope
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.Db
import stubs.server.StubServer

/** G1: reporting a user with a reason, and blocking them, reach the backend. */
@RunWith(RobolectricTestRunner::class)
class UgcReportTest {
    @Test fun reportWithReasonAndBlockReachTheServer() {
        StubServer.startForApp()
        val (myToken, myId) = TestAccounts.smsLogin("13800000031")
        val (_, otherId) = TestAccounts.smsLogin("13800000032")
        // Requests from the dialog go out with this rider's session.
        ProfileStore.setSession(myToken, "阿杰", accountId = myId)

        // Counts onDismiss calls; one submit must close the dialog exactly once.
        var dismissed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            UserReportDialog(otherId, rememberCoroutineScope(), onDismiss = { dismissed++ }, blockUser = true)
        }
        LaunchHost.settle(300)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().contains("举报此用户"))
        assertTrue(LaunchHost.tap("广告营销"))
        assertTrue(LaunchHost.tap("提交"))
        LaunchHost.settle(1500)

        assertEquals(1, dismissed)
        // Takes the newest user report filed by this rider, so earlier reports in Db do not
        // interfere.
        val report = Db.reports.last { it.kind == "user" && it.userId == myId }
        assertEquals(otherId, report.targetId)
        assertEquals("广告营销", report.reason)
        // blockUser = true makes the same submit also put the target in this rider's blocked map.
        assertTrue(Db.users.getValue(myId).blocked.containsKey(otherId))
    }
}
