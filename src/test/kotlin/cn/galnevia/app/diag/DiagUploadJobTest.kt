/*
 * Records one diagnostic failure and runs DiagUploader twice against the stub server. The stored
 * privacy revision is the only thing changed between runs, and DiagOutbox shows whether the event
 * is still pending.
 */
package cn.galnevia.app.diag

import android.content.Context
import cn.galnevia.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Db
import stubs.server.StubServer

/** A feature failure stays on the device until the user has agreed to the policy, then goes up (POST v1/diag/events). */
@RunWith(RobolectricTestRunner::class)
class DiagUploadJobTest {
    @Test fun aFailureRecordedIsUploadedOnlyOnceThePolicyIsAgreed() {
        StubServer.startForApp()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // Revision 0 counts as not agreed. commit writes synchronously, so the uploader sees the
        // value at once.
        prefs.edit().putInt("wt_privacy_rev", 0).commit()
        Diag.fail(DiagStage.ROUTE_PLAN, DiagReason.NO_ROUTE)
        runBlocking { DiagUploader.run("手动") }
        assertTrue(DiagOutbox.hasPending())

        // Once the stored revision equals MainActivity.POLICY_REV, the same run drains the outbox.
        // The server then holds an event mentioning route_plan.
        prefs.edit().putInt("wt_privacy_rev", MainActivity.POLICY_REV).commit()
        runBlocking { DiagUploader.run("手动") }
        assertFalse(DiagOutbox.hasPending())
        assertTrue(synchronized(Db) { Db.diagEvents.any { "route_plan" in it.toString() } })
    }
}
