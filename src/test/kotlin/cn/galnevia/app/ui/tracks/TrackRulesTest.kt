package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackPublishReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 发布门槛(D7)与导航骑的存留模式(D9)这两条规则。 */
class TrackRulesTest {
    /** [m] metres north from West Lake, a point every 20 m, one a second; [gapAt] flags a fix jump. */
    private fun north(m: Int, gapAt: Int? = null): List<TrackPoint> =
        (0..m / 20).map { TrackPoint(30.25 + it * 20 / 111_195.0, 120.15, 10.0, it * 1000L, 20.0, gap = gapAt != null && it == gapAt / 20) }

    @Test
    fun aTrackIsPublishableOnlyWithAKilometreLeftPastItsHiddenEnds() {
        // 1.5 km less 400 m at each end leaves 700 m.
        assertEquals(TrackPublishReady.Outcome.Blocked(TrackPublishReady.BLOCK_TOO_SHORT), TrackPublishReady.evaluate(north(1_500)))

        val ready = TrackPublishReady.evaluate(north(3_000)) as TrackPublishReady.Outcome.Ready
        assertEquals(1, ready.plan.segments)
        assertTrue("${ready.plan.distanceM}", ready.plan.distanceM in 2_100..2_250)

        // A fix jump halfway leaves two stretches under a kilometre each; only one would be published.
        val split = TrackPublishReady.evaluate(north(2_600, gapAt = 1_300)) as TrackPublishReady.Outcome.Blocked
        assertTrue(split.reason, split.reason.startsWith("暂不能发布到社区:轨迹有 1 处定位跳变"))
    }

    @Test
    fun aNavigationRideIsKeptOnlyWhenAutoRecordIsOnAndNotSimulated() {
        assertEquals(NavTrackMode.PERSIST, NavTrackMode.decide(autoRecord = true, freeRideRecording = false, simulated = false))
        assertEquals(NavTrackMode.MEMORY_ONLY, NavTrackMode.decide(autoRecord = false, freeRideRecording = false, simulated = false))
        // The free ride already records; a simulation is never kept, recorded only on request.
        assertEquals(NavTrackMode.FROM_FREE_RIDE, NavTrackMode.decide(autoRecord = true, freeRideRecording = true, simulated = true))
        assertEquals(NavTrackMode.OFF, NavTrackMode.decide(autoRecord = true, freeRideRecording = false, simulated = true))
        assertEquals(NavTrackMode.MEMORY_ONLY, NavTrackMode.decide(autoRecord = true, freeRideRecording = false, simulated = true, simulateRecord = true))

        val pts = north(100)
        assertEquals(NavTrackMode.Outcome(true, pts), NavTrackMode.PERSIST.outcome(pts, evidenceWanted = true))
        assertFalse(NavTrackMode.MEMORY_ONLY.outcome(pts, evidenceWanted = true).persist)
        assertEquals(NavTrackMode.Outcome(false, emptyList()), NavTrackMode.OFF.outcome(pts, evidenceWanted = true))
    }
}
