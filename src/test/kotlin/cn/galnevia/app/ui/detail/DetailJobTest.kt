package cn.galnevia.app.ui.detail

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CommentBody
import cn.galnevia.app.ui.discover.DiscoverNav
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.map.AreaJobHost.hottest
import cn.galnevia.app.ui.map.AreaJobHost.login
import cn.galnevia.app.ui.map.AreaJobHost.route
import cn.galnevia.app.ui.map.AreaJobHost.shows
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.type
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import cn.galnevia.app.ui.navi.NaviActivity
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.server.Db
import stubs.server.Route
import stubs.server.UploadedImage
import java.io.File

/**
 * J13–J19: a route's detail page against the server stand-in, as 发现 opens it (DiscoverNav); J16,
 * J17 and J19 from the app's start (the 发现 tab, the route's card).
 */
@RunWith(RobolectricTestRunner::class)
class DetailJobTest {
    @Before fun up() = AreaJobHost.up()
    private val pages = ArrayList<ActivityController<NaviActivity>>()

    @After fun down() {
        pages.forEach { it.pause().stop().destroy() }
        AreaJobHost.down()
    }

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

    /** J13: the route's photos open full size, and a swipe on an unzoomed photo turns to the next. */
    @Test fun routePhotosTurnBySwiping() {
        val r = route("虎跑梦泉线", 30.20, 120.14) { photos = (1..2).map { UploadedImage("rp$it", "u", "route", ByteArray(0), 800, 600) } }
        open(r)
        tap("路线照片 1")
        val root = LaunchHost.roots().first()
        val pager = LaunchHost.nodes(root.semanticsOwner.unmergedRootSemanticsNode).first { it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null }
        val b = pager.boundsInRoot
        val t0 = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, ms: Long) = (root as View).dispatchTouchEvent(MotionEvent.obtain(t0, t0 + ms, action, x, b.center.y, 0))
        touch(MotionEvent.ACTION_DOWN, b.width * 0.8f, 0)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, b.width * (0.8f - 0.06f * i), 16L * i)
        touch(MotionEvent.ACTION_UP, b.width * 0.2f, 176)
        LaunchHost.settle(1_000)
        assertTrue(pager.config[SemanticsProperties.HorizontalScrollAxisRange].value() > 0f)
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

    /** J17: 一键复刻 → 从路线起点出发 asks for the navigation page; the server counts the replicate once it shows. */
    @Test fun replicateNavigatesAndCounts() {
        login("13900000025")
        val r = route("北高峰盘山线", 30.25, 120.11) { hottest() }
        val before = synchronized(Db) { r.replicateCount }
        val app = openFromDiscover(r)
        tap("一键复刻 · 照着这骑")
        assertTrue(AreaJobHost.dump(), waitFor("怎么跑这条路线"))
        tap("从路线起点出发", settleMs = 2_000)
        val intent = AreaJobHost.navigationStarted(app)
        assertEquals(NaviActivity::class.java.name, intent?.component?.className)
        assertEquals(before, synchronized(Db) { r.replicateCount })
        // The system brings the navigation page up; once it shows, the replicate is counted.
        pages += Robolectric.buildActivity(NaviActivity::class.java, intent).setup()
        LaunchHost.settle(1_500)
        assertEquals(before + 1, synchronized(Db) { r.replicateCount })
    }

    /** J19: an off-road route's 导航到入口 lists its entries; one opens navigation to it, and arriving there opens the recorder. */
    @Test fun offroadRouteNavigatesToAnEntry() {
        login("13900000027")
        val r = route("云栖竹径越野", 30.19, 120.09) { surface = "offroad"; geometry = "outline"; hottest() }
        val app = openFromDiscover(r)
        tap("导航到入口", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("导航到这里"))
        tap("导航到这里", settleMs = 2_000)
        val intent = AreaJobHost.navigationStarted(app)
        assertEquals(NaviActivity::class.java.name, intent?.component?.className)
        val navi = Robolectric.buildActivity(NaviActivity::class.java, intent).setup().also { pages += it }.get()
        LaunchHost.settle(1_500)
        // My fix at the entry: the page quits on arrival (no summary) and the app comes back.
        val entry = BaiduNaviManagerFactory.getRouteGuideManager().getCurrentRouteNodes()!!.last()
        AreaJobHost.fixAt(entry.latitude, entry.longitude)
        LaunchHost.settle(6_000)
        assertTrue(navi.isFinishing)
        AreaJobHost.resume(app)
        assertTrue(AreaJobHost.dump(), waitFor("开始记录"))
    }

    /** D1: 分享 hands the route's poster to the system share sheet (WeChat is not installed here). */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun shareHandsTheRoutePoster() {
        val r = route("五云山竹海线", 30.18, 120.08) { hottest() }
        val app = openFromDiscover(r)
        tap("分享")
        assertTrue(AreaJobHost.dump(), waitFor("分享图片"))
        // Robolectric runs no draw pass: the screen drawn once records the poster as the sheet shows it.
        LaunchHost.screenshot(File("target/detail-share.png"))
        tap("分享图片", settleMs = 3_000)
        val chooser = AreaJobHost.started(app)
        assertEquals(AreaJobHost.dump(), Intent.ACTION_CHOOSER, chooser?.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("野径 · ${r.title}", send.getStringExtra(Intent.EXTRA_TITLE))
        // The poster handed on: the one image in the app's share folder, as the URI names it.
        val file = File(app.cacheDir, "shared").listFiles()!!.single()
        assertEquals(file.name, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.lastPathSegment)
        val poster = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(poster.width > 0 && poster.height > 0)
    }

    /** J15: another rider's comment offers 举报此用户 (no 删除), which files a report on that rider. */
    @Test fun anotherRidersCommentReportsTheRider() {
        val other = login("13900000028", "老张")
        val r = route("玉皇山南线", 30.21, 120.15) { hottest() }
        runBlocking { Api.service.postComment(r.id, CommentBody("老张", "雨天路滑")) }
        login("13900000029")
        openFromDiscover(r)
        assertTrue(AreaJobHost.dump(), waitFor("雨天路滑"))
        tap("更多操作")
        assertTrue(AreaJobHost.dump(), shows("举报该评论") && shows("举报此用户") && shows("拉黑该用户"))
        assertFalse(shows("删除"))
        tap("举报此用户")
        tap("人身攻击")
        tap("提交", settleMs = 1_500)
        val last = synchronized(Db) { Db.reports.last() }
        assertEquals("user" to other, last.kind to last.targetId)
    }
}
