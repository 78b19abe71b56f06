package cn.galnevia.app.ui.detail

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.discover.DiscoverNav
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.map.AreaJobHost.login
import cn.galnevia.app.ui.map.AreaJobHost.route
import cn.galnevia.app.ui.map.AreaJobHost.shows
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.type
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import cn.galnevia.app.ui.nav.OffroadLayer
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

/** J13–J16, J18, J19: a route's detail page as 发现 opens it (DiscoverNav), against the server stand-in. */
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
        assertTrue(shows("一键复刻 · 照着这骑"))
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

    /** J16: 打卡 with a note checks in on the server and the button turns 已打卡. */
    @Test fun checkinLightsTheButton() {
        login("13900000024")
        val r = route("灵隐禅骑线", 30.24, 120.10)
        open(r)
        tap("打卡")
        assertTrue(AreaJobHost.dump(), waitFor("取消"))
        tap("打卡", settleMs = 2_000)
        assertEquals("已打卡 · 点亮足迹", ShadowToast.getTextOfLatestToast())
        assertTrue(AreaJobHost.dump(), waitFor("已打卡"))
        assertEquals(1, synchronized(Db) { r.checkins.size })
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

    /** Signed out: 赞 and 打卡 ask to sign in, and nothing reaches the server. */
    @Test fun signedOutRatingAndCheckinAskToSignIn() {
        if (ProfileStore.isLoggedIn()) ProfileStore.logout()
        val r = route("南山路夜骑", 30.24, 120.16)
        open(r)
        tap("赞", settleMs = 1_500)
        assertTrue(AreaJobHost.dump(), waitFor("去登录"))
        tap("取消")
        tap("打卡")
        tap("打卡", settleMs = 1_500)
        assertTrue(AreaJobHost.dump(), waitFor("登录后可跨设备同步"))
        assertTrue(synchronized(Db) { r.ratings.isEmpty() && r.checkins.isEmpty() })
    }

    /** A route with only a text description can't be followed: a toast instead of the choice sheet. */
    @Test fun aTextOnlyRouteCannotBeReplicated() {
        val r = route("口述的海边线", 30.0, 122.1) { points = emptyList() }
        open(r)
        tap("一键复刻 · 照着这骑")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这条路线只有文字描述"))
        assertFalse(shows("怎么跑这条路线"))
    }

    /** J19: an off-road route's detail opens the entry layer. */
    @Test fun offroadRouteNavigatesToItsEntry() {
        login("13900000027")
        val r = route("云栖竹径越野", 30.19, 120.09) { surface = "offroad"; geometry = "outline" }
        open(r)
        assertTrue(AreaJobHost.dump(), waitFor("导航到入口"))
        tap("导航到入口", settleMs = 2_000)
        assertEquals(r.id, (OffroadLayer.target as? OffroadLayer.Target.RouteEntries)?.routeId)
        // The layer is the app's (MainActivity draws it); closed so no later screen starts under it.
        OffroadLayer.close()
    }
}
