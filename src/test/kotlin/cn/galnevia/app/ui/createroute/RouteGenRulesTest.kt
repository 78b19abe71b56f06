package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AIQuota
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What the 造路 form (J20) asks for before it plans, and when the daily quota badge shows. */
class RouteGenRulesTest {
    @Test fun theFormNamesWhatIsMissingForEachIntent() {
        assertEquals("先选终点", RouteGenRules.missing(RouteGenIntent.toPlace, null, false, 0, null, false))
        assertEquals("环线至少需要一个途经点", RouteGenRules.missing(RouteGenIntent.toPlace, null, true, 0, null, false))
        assertNull(RouteGenRules.missing(RouteGenIntent.toPlace, PlanPoint(30.0, 120.0, "西湖"), false, 0, null, false))
        // For a loop the region comes before the theme.
        assertEquals("先选地区", RouteGenRules.missing(RouteGenIntent.loop, null, false, 0, null, true))
        assertEquals("先选想看什么", RouteGenRules.missing(RouteGenIntent.loop, null, false, 0, null, false))
        assertNull(RouteGenRules.missing(RouteGenIntent.loop, null, false, 0, AIVibe.lake, false))
    }

    @Test fun theQuotaBadgeShowsOnlyWhenThisPlanIsChargedToAFreeRider() {
        val left = AIQuota("plan", 1, 2, 1)
        // A hand-built to-place route costs nothing; a loop always does.
        assertNull(RouteGenRules.quotaBadge(RouteGenIntent.toPlace, RouteGenRoadPref.any, false, left))
        assertEquals("今日剩 1 次", RouteGenRules.quotaBadge(RouteGenIntent.loop, RouteGenRoadPref.any, false, left))
        assertNull(RouteGenRules.quotaBadge(RouteGenIntent.loop, RouteGenRoadPref.any, true, left))
        assertEquals("今日剩 0 次", RouteGenRules.quotaBadge(RouteGenIntent.toPlace, RouteGenRoadPref.minor, false, AIQuota("plan", 3, 2, -1)))
    }
}
