package cn.galnevia.app.ui.detail

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.ui.discover.DiscoverNav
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
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.server.Db
import stubs.server.Route

/**
 * J13–J16, J18: a route's detail page against the server stand-in, as 发现 opens it (DiscoverNav);
 * J16 from the app's start (the 发现 tab, the route's card).
 */
@RunWith(RobolectricTestRunner::class)
class DetailJobTest {
    @Before fun up() = AreaJobHost.up()
    @After fun down() = AreaJobHost.down()

    private fun open(r: Route) = AreaJobHost.show { DiscoverNav(autoOpenRouteId = r.id) }
        .also { assertTrue(AreaJobHost.dump(), waitFor(r.title)) }

    /** J13: the detail shows the route; ★ favourites it on the server. */
    @Test fun detailShowsTheRouteAndFavourites() {
        val me = login("13900000021")
        val r = route("九溪烟树线", 30.21, 120.12)
        open(r)
        assertTrue(shows("里程"))
        tap("收藏", settleMs = 1_500)
        assertTrue(synchronized(Db) { r.id in Db.users.getValue(me).favorites })
    }

    /** J14: 赞 counts on the server and the reputation line follows. */
    @Test fun likeIsCounted() {
        val me = login("13900000022")
        val r = route("梅家坞茶山线", 30.20, 120.10)
        open(r)
        assertTrue(shows("暂无评价"))
        tap("赞", settleMs = 1_500)
        assertEquals(1, synchronized(Db) { r.ratings[me] })
        assertTrue(AreaJobHost.dump(), waitFor("好评 100%"))
    }

    /** J15: a posted comment reaches the server and the list. */
    @Test fun commentIsPosted() {
        login("13900000023")
        val r = route("龙井问茶线", 30.22, 120.11)
        open(r)
        assertTrue(shows("还没有评论,来说两句"))
        type("弯道很漂亮")
        tap("发送", settleMs = 1_500)
        assertTrue(AreaJobHost.dump(), waitFor("评论 1"))
        assertEquals(1, synchronized(Db) { r.commentIds.size })
    }

    /** J18: the author marks the route off-road; 举报路线缺失 files a report on the route. */
    @Test fun overflowMarksOffroadAndReportsTheRoute() {
        val me = login("13900000026")
        val r = route("满觉陇桂花线", 30.23, 120.13, authorId = me)
        open(r)
        tap("更多")
        tap("标记/取消非公开道路")
        tap("确认", settleMs = 1_500)
        assertEquals("已标为越野为主", ShadowToast.getTextOfLatestToast())
        assertEquals("offroad", synchronized(Db) { r.surface })
        tap("更多")
        tap("举报路线缺失")
        tap("路线走不通 / 已封路")
        tap("提交", settleMs = 1_500)
        val last = synchronized(Db) { Db.reports.last() }
        assertEquals("route" to r.id, last.kind to last.targetId)
    }

    /** The app from its start, my fix at [r]'s start: 发现 → [r]'s card → its detail. */
    private fun openFromDiscover(r: Route): MainActivity {
        val app = AreaJobHost.launchApp()
        AreaJobHost.fixAt(r.start.first, r.start.second)
        tap("发现", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor(r.title))
        tap(r.title, settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("路线详情"))
        return app
    }

    /** J16: 打卡 with a note checks in on the server; the toast and the button say so. */
    @Test fun checkinLightsTheFootprint() {
        login("13900000024")
        val r = route("灵隐禅骑线", 30.24, 120.10) { hottest() }
        openFromDiscover(r)
        tap("打卡")
        assertTrue(AreaJobHost.dump(), waitFor("取消"))
        type("第一次来")
        tap("打卡", settleMs = 2_000)
        assertEquals("已打卡 · 点亮足迹", ShadowToast.getTextOfLatestToast())
        assertTrue(AreaJobHost.dump(), waitFor("已打卡"))
        assertEquals(1, synchronized(Db) { r.checkins.size })
    }
}
