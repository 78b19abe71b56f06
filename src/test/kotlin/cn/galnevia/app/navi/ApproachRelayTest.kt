package cn.galnevia.app.navi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Joining the route after the approach leg (J25): the start chain and the retry budget. */
class ApproachRelayTest {
    @Test fun theStartChainKeepsWithinTheViaLimit() {
        // 5 approach vias + route start leave 12 of 18 via slots for the route's own first vias.
        assertEquals(12, ApproachRelay.fillerSlots(5, 18))
        assertEquals(listOf(0, 1, 2), ApproachRelay.fillerIndices(3, 12))
        assertEquals(0, ApproachRelay.fillerSlots(18, 18))
    }

    @Test fun retriesStopAfterFourAttemptsOrTenKmOrACancel() {
        val r = ApproachRelayRetry(fillers = 2)
        r.begin(1000.0)
        assertTrue(r.onFailed(1500.0, cancelled = false))
        assertFalse(r.onFailed(1500.0, cancelled = true))
        r.begin(2000.0); r.begin(3000.0); r.begin(4000.0)
        assertEquals(4, r.attempts)
        assertFalse(r.onFailed(4000.0, cancelled = false))
        val far = ApproachRelayRetry(0)
        far.begin(0.0)
        assertFalse(far.expired(10_000.0))
        assertTrue(far.expired(10_001.0))
        assertFalse(far.onFailed(12_000.0, cancelled = false))
    }
}
