package cn.galnevia.app.ui.map

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the home map (J6) rests on: the locate key, following after a gesture, and when nearby routes are fetched again. */
class HomeMapRulesTest {
    @Test fun locateKeyRoutesByFollowFixAndDistanceFromMe() {
        // Tapping while following always leaves follow, even without a fix.
        assertEquals(HomeLocateRule.Tap.EXIT, HomeLocateRule.tap(following = true, hasFix = false, centerDistDp = null))
        assertEquals(HomeLocateRule.Tap.NO_FIX, HomeLocateRule.tap(following = false, hasFix = false, centerDistDp = 0f))
        // Far from me: fly back first; already on me: start following, or say there is no compass.
        assertEquals(HomeLocateRule.Tap.PAN, HomeLocateRule.tap(false, true, 300f))
        assertEquals(HomeLocateRule.Tap.PAN, HomeLocateRule.tap(false, true, Float.NaN))
        assertEquals(HomeLocateRule.Tap.ENTER, HomeLocateRule.tap(false, true, HomeLocateRule.CENTERED_DP))
        assertEquals(HomeLocateRule.Tap.NO_HEADING, HomeLocateRule.tap(false, true, 3f, hasHeading = false))
    }

    @Test fun aSmallGestureKeepsFollowingAndATurnOrDriftLeavesIt() {
        assertTrue(HomeLocateRule.keepFollowingAfterGesture(0.5f, HomeLocateRule.EXIT_DRIFT_DP))
        assertFalse(HomeLocateRule.keepFollowingAfterGesture(HomeLocateRule.EXIT_ROT_DEG, 0f))
        assertFalse(HomeLocateRule.keepFollowingAfterGesture(0f, 25f))
        assertFalse(HomeLocateRule.keepFollowingAfterGesture(Float.NaN, 0f))
        // A heading step under 5° is not pushed; a NaN reading keeps what was applied.
        assertFalse(HomeLocateRule.stepTurn(12f, 10f).turned)
        assertEquals(HomeLocateRule.StepTurn(16f, true), HomeLocateRule.stepTurn(16f, 10f))
        assertEquals(HomeLocateRule.StepTurn(10f, false), HomeLocateRule.stepTurn(Float.NaN, 10f))
    }

    @Test fun nearbyRoutesAreRefetchedOnlyAfterAMoveAndNotTooSoon() {
        val none = HomeRoutesRule.fetchDecision(null, null, null, 30.0, 120.0, 0.1, 0.1, 10_000)
        assertEquals(HomeRoutesRule.FetchDecision.Now, none)
        // Within 30 % of the span on both axes the last result still covers the view.
        assertEquals(HomeRoutesRule.FetchDecision.Skip,
            HomeRoutesRule.fetchDecision(30.0, 120.0, 0, 30.02, 120.02, 0.1, 0.1, 10_000))
        // A larger move half a second after the last fetch waits out the 2 s interval.
        assertEquals(HomeRoutesRule.FetchDecision.Wait(1_500),
            HomeRoutesRule.fetchDecision(30.0, 120.0, 9_500, 30.05, 120.0, 0.1, 0.1, 10_000))
        val box = HomeRoutesRule.GeoBox(29.0, 119.0, 31.0, 121.0)
        assertEquals(HomeRoutesRule.FetchDecision.Skip,
            HomeRoutesRule.clusterFetchDecision(box, 0, HomeRoutesRule.GeoBox(29.5, 119.5, 30.5, 120.5), 10_000))
        assertTrue(HomeRoutesRule.isCluster(9.9, 9))
        assertFalse(HomeRoutesRule.isCluster(10.0, 9))
    }

    @Test fun landscapeAnchorSitsBetweenThePanelAndTheButtons() {
        // Panel at the start (16 + 360 dp), buttons at the end (16 + 56 dp): the free map runs 376–728 dp.
        assertEquals(552f, HomeLandscape.anchorXDp(800f, searchOpen = false, controlsOnStart = false), 0.01f)
    }
}
