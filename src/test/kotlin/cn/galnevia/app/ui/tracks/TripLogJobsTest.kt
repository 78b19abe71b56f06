package cn.galnevia.app.ui.tracks

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.AppStartTest
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TripPhotoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Db

/**
 * 行程记录的几件事,都从 app 的启动走(通知回跳带 wt_open_track_record → 录制页 → 「行程记录」):
 * 看行程并关自动记录(D4)、删一条(D5)、进详情改名(D6)、发布到社区(D7,经 Api 到后端替身)。
 */
@RunWith(AndroidJUnit4::class)
class TripLogJobsTest : AppStartTest() {
    /** A saved ride of [km] km heading north from West Lake at 72 km/h, one point a second. */
    private fun saveRide(id: String, title: String, km: Int) {
        val t0 = System.currentTimeMillis() - 3_600_000L
        val n = km * 50
        val pts = (0..n).map { TrackPoint(30.25 + it * 0.00018, 120.15, 10.0, t0 + it * 1000L, 20.0) }
        val track = RecordedTrack(id, title, t0, km * 1000, n, 72, 72, 0, elevSource = "gps")
        // The store loads and saves on the main thread, as the recorder's save does. The store is
        // one object for the whole test JVM: its first load has long landed, so add() does not wait
        // for this app start's own load, which could land after the save and empty the list again.
        // purgeAll voids that load and starts from an empty library.
        var done = false
        CoroutineScope(Dispatchers.Main.immediate).launch { TrackStore.purgeAll().join(); TrackStore.add(track, pts); done = true }
        settleUntil("saved $id") { done }
    }

    /** The app started as the recorder's notification starts it, then its trip log opened. */
    private fun openTripLog() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("wt_open_track_record", true)).setup().also(LaunchHost::closeAfter)
        settleUntil("recorder") { LaunchHost.tapDescribed("行程记录") }
        settleUntil("trip log") { "自动记录每条导航轨迹" in LaunchHost.texts() }
    }

    /** Scrolls the trip log down past its three top cards, to the trips. */
    private fun scrollToTrips() {
        LaunchHost.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1200f)
        LaunchHost.settle(100)
    }

    private fun described(n: SemanticsNode, text: String) =
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { text in it } == true

    @Test
    fun tripLogListsTheRidesAndSwitchesNavigationAutoRecordOff() {
        saveRide("log-1", "北山街晨骑", 3)
        openTripLog()
        assertTrue(TrackStore.autoRecord)
        val switch = LaunchHost.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settleUntil("switched off") { !TrackStore.autoRecord }
        scrollToTrips()
        settleUntil("listed") { LaunchHost.nodes().any { described(it, "北山街晨骑") } }
    }

    @Test
    fun aTripIsDeletedOnlyAfterItsPromptIsConfirmed() {
        saveRide("del-1", "龙井环线", 3)
        openTripLog()
        scrollToTrips()
        val card = LaunchHost.nodes().first { described(it, "龙井环线") }
        card.config[SemanticsActions.CustomActions].first { it.label == "删除" }.action()
        settleUntil("prompt") { LaunchHost.texts().any { it.startsWith("删除") && "龙" in it } }
        assertTrue(TrackStore.tracks.any { it.id == "del-1" })
        assertTrue(LaunchHost.tap("删除"))
        settleUntil("deleted") { TrackStore.tracks.none { it.id == "del-1" } }
        assertFalse(TrackStore.hasPoints("del-1"))
    }

    @Test
    fun aTrackIsRenamedFromItsDetail() {
        saveRide("ren-1", "6月1日 随便溜溜", 3)
        openTripLog()
        scrollToTrips()
        assertTrue(LaunchHost.tapDescribed("6月1日 随便溜溜"))
        settleUntil("detail") { "轨迹详情" in LaunchHost.texts() }
        assertTrue(LaunchHost.tapDescribed("6月1日 随便溜溜"))
        settleUntil("rename sheet") { "改名" in LaunchHost.texts() }
        val field = LaunchHost.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("九溪烟树"))
        LaunchHost.settle(100)
        assertTrue(LaunchHost.tap("保存"))
        settleUntil("renamed") { TrackStore.tracks.first { it.id == "ren-1" }.title == "九溪烟树" }
        settleUntil("title shown") { "九溪烟树" in LaunchHost.texts() }
    }

    /** [phone] signed in, a [km]-km ride [title] saved, and 骑行报告 opened from the trip log. */
    private fun openReport(phone: String, id: String, title: String, km: Int) {
        // Only a signed-in rider's rides are counted, once the app's start has synced the stats.
        LaunchHost.login(phone)
        openTripLog()
        LaunchHost.settle(500)
        saveRide(id, title, km)
        assertTrue(LaunchHost.tap("骑行报告"))
        settleUntil("report") { "骑行报告" in LaunchHost.texts() }
    }

    @Test
    fun theRideReportCountsTheRideByMonthAndYear() {
        openReport("13800000082", "rep-1", "梅家坞", 3)
        val km = cn.galnevia.app.data.RideReportText.km(3000L)
        settleUntil("this month") { km in LaunchHost.texts() && "趟" in LaunchHost.texts() }
        // The year chip, not the period title that also holds 年.
        var chip: SemanticsNode? = LaunchHost.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "年" }
        while (chip != null && chip.config.getOrNull(SemanticsActions.OnClick) == null) chip = chip.parent
        chip!!.config[SemanticsActions.OnClick].action!!.invoke()
        settleUntil("this year") { "${java.time.Year.now().value} 年" in LaunchHost.texts() && km in LaunchHost.texts() }
    }

    /** 骑行报告 → 分享: the period's poster, its style and data chips, goes to the system share sheet (no WeChat here). */
    @Test
    fun theRideReportIsSharedAsAPoster() {
        openReport("13800000083", "rep-2", "九溪", 3)
        settleUntil("this month") { cn.galnevia.app.data.RideReportText.km(3000L) in LaunchHost.texts() }
        assertTrue(LaunchHost.tap("分享"))
        settleUntil("poster") { LaunchHost.nodes().any { described(it, "分享卡预览") } }
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().containsAll(listOf("照片版", "纯数据版", "里程", "趟数")))
        assertTrue(LaunchHost.tap("分享"))
        settleUntil("share sheet") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM))
        assertTrue(File(app.cacheDir, "shared").listFiles()!!.single().length() > 0)
    }

    /** 行程详情 → 分享: a trip with a photo opens on its photo card, which offers the signed-in rider's nickname. */
    @Test
    fun aTripsPhotoCardOffersTheRidersNickname() {
        LaunchHost.login("13800000084", "老周")
        saveRide("nick-1", "虎跑路", 3)
        TripPhotoStore.add("nick-1", ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        openTripLog()
        scrollToTrips()
        assertTrue(LaunchHost.tapDescribed("虎跑路"))
        settleUntil("share opened") { LaunchHost.tapDescribed("分享") }
        settleUntil("nickname offered") { "完整昵称" in LaunchHost.texts() }
    }

    @Test
    fun aTrackIsPublishedToTheCommunityAsARoute() {
        LaunchHost.login("13800000078")
        saveRide("pub-1", "之江路", 5)
        openTripLog()
        scrollToTrips()
        assertTrue(LaunchHost.tapDescribed("之江路"))
        settleUntil("detail") { "发布到社区" in LaunchHost.texts() }
        assertTrue(LaunchHost.tap("发布到社区"))
        settleUntil("ready step with its plan") { LaunchHost.texts().any { it.startsWith("发布里程") } }
        assertTrue(LaunchHost.tap("发布到发现"))
        // The analysis names the ends; the surface check finds a paved road at 72 km/h.
        settleUntil("analysed and checked") { "确认发布" in LaunchHost.texts() && LaunchHost.texts().any { "→" in it } }
        assertTrue(LaunchHost.tap("确认发布"))
        settleUntil("published") { TrackStore.tracks.first { it.id == "pub-1" }.published }
        val t = TrackStore.tracks.first { it.id == "pub-1" }
        val route = synchronized(Db) { Db.routes.getValue(t.publishedRouteId!!) }
        assertEquals(t.publishedTitle, route.title)
        assertTrue(route.distanceM in 3_500..4_500)
    }
}
