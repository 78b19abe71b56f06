package cn.galnevia.app.ui.map

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import cn.galnevia.app.ui.map.AreaJobHost.launchApp
import cn.galnevia.app.ui.map.AreaJobHost.route
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6: the home map from the app's start, against the server and location stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MapJobTest {
    @Before fun up() = AreaJobHost.up()
    @After fun down() = AreaJobHost.down()

    /** J6: my fix brings the nearby routes (cards) and the weather; a card opens the route's detail. */
    @Test fun homeMapShowsNearbyRoutesAndWeatherAtMyFix() {
        route("西湖环线", 30.25, 120.14)
        // A fresh process: no weather fetched yet (the store outlives an activity, as in the app).
        HomeWeatherStore.apply { now = null; okAtMs = null; failedAtMs = null; inFlight = false }
        launchApp()
        assertTrue(AreaJobHost.dump(), waitFor("正在定位"))
        fixAt(30.25, 120.14)
        assertTrue(AreaJobHost.dump(), waitFor("西湖环线"))
        var left = 20
        while (HomeWeatherStore.now == null && left-- > 0) LaunchHost.settle(250)
        assertEquals("杭州市", HomeWeatherStore.now?.district)
        tap("西湖环线")
        assertTrue(AreaJobHost.dump(), waitFor("路线详情"))
    }

}
