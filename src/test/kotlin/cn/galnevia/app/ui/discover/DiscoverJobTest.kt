package cn.galnevia.app.ui.discover

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.ui.createroute.CreateHandoff
import cn.galnevia.app.ui.createroute.CreateRouteScreen
import cn.galnevia.app.ui.map.AreaJobHost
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

/** J10: the 发现 tab (DiscoverNav, as the root mounts it), against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscoverJobTest {
    @Before fun up() = AreaJobHost.up()
    @After fun down() = AreaJobHost.down()

    private fun openDiscover() {
        AreaJobHost.show { DiscoverNav() }
        LaunchHost.settle(2_000)
    }

    private fun pickRegion(vararg path: String) {
        tap("选择地区")
        for (p in path) { assertTrue(AreaJobHost.dump(), waitFor(p)); tap(p) }
        LaunchHost.settle(2_000)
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
