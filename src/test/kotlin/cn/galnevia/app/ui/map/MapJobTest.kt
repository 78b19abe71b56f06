package cn.galnevia.app.ui.map

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import cn.galnevia.app.ui.map.AreaJobHost.launchApp
import cn.galnevia.app.ui.map.AreaJobHost.login
import cn.galnevia.app.ui.map.AreaJobHost.route
import cn.galnevia.app.ui.map.AreaJobHost.shows
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.type
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6–J8: the home map from the app's start, against the server and location stand-ins. */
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

    /** J7: 去哪儿 → a searched place becomes the end; 在地图上选点 → 用这个位置 adds the place under the pin as a via. */
    @Test fun searchedAndMapPickedPlacesFillTheTrip() {
        launchApp()
        fixAt(30.25, 120.14)
        tap("去哪儿", settleMs = 2_000)
        type("杭州东站")
        assertTrue(AreaJobHost.dump(), waitFor("上城区"))
        tap("杭州东站", settleMs = 1_500)
        assertFalse(AreaJobHost.dump(), shows("上城区"))
        assertTrue(AreaJobHost.dump(), shows("杭州东站"))
        tap("添加途经点")
        tap(MapPickCopy.ENTRY_TITLE, settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor(MapPickCopy.USE))
        tap(MapPickCopy.USE, settleMs = 1_500)
        assertFalse(AreaJobHost.dump(), shows(MapPickCopy.USE))
        assertTrue(AreaJobHost.dump(), waitFor("再加一个途经点"))
    }

    /** J8: a searched destination and 出发: navigation starts from my fix through the launcher's plan. */
    @Test fun tripFromTheMapStartsNavigation() {
        login("13900000081")
        val activity = launchApp()
        fixAt(30.25, 120.14)
        tap("去哪儿", settleMs = 2_000)
        type("杭州东站")
        assertTrue(AreaJobHost.dump(), waitFor("上城区"))
        tap("杭州东站", settleMs = 1_500)
        tap("出发", settleMs = 2_000)
        assertNotNull(AreaJobHost.dump(), AreaJobHost.navigationStarted(activity))
    }
}
