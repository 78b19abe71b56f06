/*
 * Drives the cruise gate against the stub server. A freshly logged-in user is not eligible, so
 * consent answers NOT_ELIGIBLE and the feature stays off. Once the stub database grants a year of
 * membership and status is refreshed, consent answers OK and enables the feature, and revoke turns
 * it off again. Each assertion reads the status the previous call left, so the steps must stay in
 * this order.
 */
package cn.galnevia.app.ui.tracks

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.LaunchHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.Db
import stubs.server.StubServer
import java.time.Instant
import java.time.temporal.ChronoUnit

/** 前方路况:非会员只看到开通说明、同意被拒;会员同意后开启,关闭后收回。 */
@RunWith(AndroidJUnit4::class)
class CruiseGateTest {
    private val base = StubServer.startForApp()

    /** Runs a consent or revoke to its answer, idling the main looper that delivers it. */
    private fun <T> answer(start: ((T) -> Unit) -> Unit): T {
        var got: T? = null
        // The callback only stores the answer, which arrives through the main looper that the loop
        // below idles.
        start { got = it }
        // Runs up to 1000 rounds of idle plus a 5 ms sleep, roughly 5 s; with no answer by then,
        // got!! below throws and fails the test.
        repeat(1000) {
            if (got != null) return got!!
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return got!!
    }

    @Test
    fun roadInfoAheadIsRefusedToNonMembersAndOpensForMembers() {
        val id = LaunchHost.login("13800000077")
        val st = runBlocking { CruiseRepository.refreshStatus() }
        assertNotNull(st)
        assertFalse(st!!.eligible)
        // The row shows, switched off; switching it on offers the membership instead.
        assertFalse(CruiseRowState.of(st, busy = false)!!.checked)
        assertEquals(CruiseRepository.ConsentResult.NOT_ELIGIBLE, answer<CruiseRepository.ConsentResult> { CruiseRepository.consent(it) })
        assertFalse(CruiseRepository.status!!.enabled)

        // Writes membership straight into the stub database under its lock; the app only sees it
        // after the refresh on the next line.
        synchronized(Db) { Db.users[id]?.memberUntil = Instant.now().plus(365, ChronoUnit.DAYS).toString() }
        assertTrue(runBlocking { CruiseRepository.refreshStatus() }!!.eligible)
        assertEquals(CruiseRepository.ConsentResult.OK, answer<CruiseRepository.ConsentResult> { CruiseRepository.consent(it) })
        assertTrue(CruiseRepository.status!!.enabled)
        assertTrue(CruiseRowState.of(CruiseRepository.status, busy = false)!!.checked)

        assertTrue(answer<Boolean> { CruiseRepository.revoke(it) })
        assertFalse(CruiseRepository.status!!.enabled)
    }
}
