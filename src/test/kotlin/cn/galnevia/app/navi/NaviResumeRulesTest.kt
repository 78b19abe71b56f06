package cn.galnevia.app.navi

import cn.galnevia.app.navi.NaviResumeRules.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** When a relaunch resumes the navigation a kill cut off (J30), and from where. */
class NaviResumeRulesTest {
    private val saved = 1_000_000L
    private val seed = NaviResumeSeed(
        owner = "u1", endLat = 30.2851, endLon = 120.0721, savedAtMs = saved, aliveAtMs = saved,
        via = listOf(NaviResumeVia(30.2780, 120.0721, "A"), NaviResumeVia(30.2810, 120.0721, "B")),
    )

    /** Only a fresh seed of this account, not ended by the rider, away from the end, resumes. */
    @Test fun whoseSeedResumes() {
        val now = saved + 10 * 60_000L
        assertEquals(Verdict.RESUME, NaviResumeRules.verdict(seed, now, "u1", 30.2741, 120.0721))
        assertEquals(Verdict.STALE, NaviResumeRules.verdict(seed, saved + 31 * 60_000L, "u1", 30.2741, 120.0721))
        assertEquals(Verdict.OTHER_ACCOUNT, NaviResumeRules.verdict(seed, now, "u2", 30.2741, 120.0721))
        assertEquals(Verdict.NEAR_END, NaviResumeRules.verdict(seed, now, "u1", 30.2845, 120.0721))
        // Swiped away from recents after the seed was saved: the rider ended it; a system kill did not.
        assertEquals(Verdict.USER_ENDED, NaviResumeRules.preVerdict(seed, now, "u1", ExitMark(10, now - 1_000, "remove task")))
        assertNull(NaviResumeRules.preVerdict(seed, now, "u1", ExitMark(3, now - 1_000, "low memory")))
        assertNull(NaviResumeRules.preVerdict(seed, now, "u1", ExitMark(10, saved - 1_000, "remove task")))
    }

    /** A via reached marks it and every earlier one passed; the resume goes through those left. */
    @Test fun passedViasAreNotRiddenAgain() {
        assertEquals(listOf("B"), NaviResumeRules.remainingVia(NaviResumeRules.markPassed(seed, 30.2781, 120.0721)).map { it.name })
        assertEquals(emptyList<String>(), NaviResumeRules.remainingVia(NaviResumeRules.markPassed(seed, 30.2811, 120.0721)).map { it.name })
        assertEquals(listOf("A", "B"), NaviResumeRules.remainingVia(NaviResumeRules.markPassed(seed, 30.2741, 120.0790)).map { it.name })
    }
}
