package cn.galnevia.app.ui.discover

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.ui.createroute.CreateHandoff
import cn.galnevia.app.ui.createroute.CreateRouteScreen
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.map.AreaJobHost.hottest
import cn.galnevia.app.ui.map.AreaJobHost.login
import cn.galnevia.app.ui.map.AreaJobHost.route
import cn.galnevia.app.ui.map.AreaJobHost.shows
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.type
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.server.Db

/** J9–J11: the 发现 tab (DiscoverNav, as the root mounts it), against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscoverJobTest {
    @Before fun up() = AreaJobHost.up()
    @After fun down() = AreaJobHost.down()

    private fun openDiscover() {
        AreaJobHost.show { DiscoverNav() }
        LaunchHost.settle(2_000)
    }

    /** The app from its start with my fix at [lat], [lon], on the 发现 tab. */
    private fun discoverTab(lat: Double, lon: Double) {
        AreaJobHost.launchApp()
        AreaJobHost.fixAt(lat, lon)
        tap("发现", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("筛选"))
    }

    /** J9: a region, then a distance band, narrow the hot routes (the most replicated first). */
    @Test fun regionAndFilterNarrowTheList() {
        login("13900000041")
        route("京郊短途线", 39.95, 116.30) { hottest() }
        route("津门海河线", 39.10, 117.20)
        route("津沽长线", 39.00, 117.40) { distanceM = 90_000 }
        discoverTab(39.95, 116.30)
        assertTrue(AreaJobHost.dump(), waitFor("京郊短途线"))
        tap("选择地区")
        tap("天津市")
        tap("全部天津市", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("津沽长线"))
        assertFalse(shows("京郊短途线"))
        tap("筛选")
        tap("<50km")
        assertTrue(AreaJobHost.dump(), waitFor("看 1 条路线"))
        tap("看 1 条路线", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("津门海河线"))
        assertFalse(shows("津沽长线"))
    }

    /** J11: long-press a card, 拉黑作者: the server holds the block and the author's route leaves the list. */
    @Test fun longPressBlocksTheAuthor() {
        val author = login("13900000042", "老李")
        val me = login("13900000043")
        route("鼓浪屿环岛线", 24.45, 118.07, authorId = author) { hottest() }
        discoverTab(24.45, 118.07)
        assertTrue(AreaJobHost.dump(), waitFor("鼓浪屿环岛线"))
        tap("鼓浪屿环岛线", long = true)
        tap("拉黑作者", settleMs = 2_000)
        assertEquals("已拉黑「老李」", ShadowToast.getTextOfLatestToast())
        assertTrue(synchronized(Db) { author in Db.users.getValue(me).blocked })
        assertFalse(AreaJobHost.dump(), shows("鼓浪屿环岛线"))
    }

    /** J10: a route's number opens its detail. */
    @Test fun routeNumberOpensTheDetail() {
        val r = route("径山寺茶园线", 30.39, 119.88)
        openDiscover()
        tap("按 ID 查找定点")
        type(r.no.toString())
        LaunchHost.settle(2_000)
        assertTrue(AreaJobHost.dump(), waitFor("路线详情"))
        assertTrue(AreaJobHost.dump(), waitFor("径山寺茶园线"))
        assertTrue(AreaJobHost.dump(), shows("路线号 ${r.no}"))
    }

    /** A number no route has keeps the sheet open with the lookup's error in place of the hint. */
    @Test fun anUnknownRouteNumberStaysInTheSheet() {
        openDiscover()
        tap("按 ID 查找定点")
        type("99999999")
        LaunchHost.settle(2_000)
        assertTrue(shows("按路线号查找"))
        assertFalse(AreaJobHost.dump(), shows("路线号在路线详情的标题下方"))
        assertFalse(shows("路线详情"))
    }

}
