/*
 * Builds fixed preview data for the track screens and composable harnesses that show them.
 * pausePath turns pause steps into a synthetic path of points. The harnesses lay out sample trip
 * cards, open the recorder host with a preset route stack, lay a rename sheet over a detail page,
 * and pick detail states by a string key. Every callback is a no-op, so taps do nothing.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.PI
import kotlin.math.cos

/**
 * 把步进列表摊成一串 TrackPoint：纬度固定，每步按米数向东推进经度（米→经度按 cos(lat) 换算），
 * 时间按 dtS 秒累加，gap 标记照抄步进。
 */
internal fun pausePath(steps: List<PauseStep>): List<TrackPoint> {
    val lat0 = 30.234
    // Converts metres east into longitude degrees, scaling 111,320 m per degree by cos(lat). At
    // 30.234° that is about 96,200 m per degree, so 1000 m adds roughly 0.0104°.
    fun lng(m: Double) = 119.725 + m / (111_320 * cos(lat0 * PI / 180.0))
    val t0 = 1_700_000_000_000L
    // Elapsed time and distance are running totals, so each point carries the cumulative offset.
    var at = 0L
    var meters = 0.0
    val out = ArrayList<TrackPoint>(steps.size + 1)
    // The origin point comes before the steps, so the output has steps.size + 1 points. An empty
    // list yields only this point.
    out += TrackPoint(lat0, lng(0.0), Double.NaN, t0, 8.0)
    for (s in steps) {
        // Seconds become milliseconds. Steps with dtS 5 then 10 give timestamps t0+5000 and
        // t0+15000.
        at += s.dtS * 1000L
        meters += s.moveM
        out += TrackPoint(lat0, lng(meters), Double.NaN, t0 + at, 8.0, s.gap)
    }
    return out
}

// ─── 预览 harnesses：卡片列表、录制 host、改名 sheet 与详情各态的固定数据 ─────────────────

/** 卡片样本的前三条，详情 harness 取其首条。 */

/** 所有样本卡片纵向铺一屏，油耗基准随传入的 garage 变化。 */
@Composable
fun TripCardHarness(garage: String) {
    // One fuel baseline, derived from garage, is shared by every card in the list.
    val fb = demoFuel(garage)
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        cardTracks.forEach { t ->
            TripCard(t, fb, onOpen = {}, onDelete = {})
            Spacer(Modifier.size(10.dp))
        }
    }
}

/** 录制 host，初始路由栈为 Recorder + TripLog。 */
@Composable
fun TrackRecordHostHarness() {
    TrackRecordHost(onClose = {}, onNeedLogin = {}, initialStack = listOf(RecRoute.Recorder, RecRoute.TripLog))
}

/** 详情页上叠改名底 sheet：state 以 published 前缀切换已发布态，余下部分选种子文本。 */
@Composable
fun TrackRenameHarness(state: String) {
    // The sample title is replaced so the sheet's original name differs from the published title.
    val base = cardTracks.first().copy(title = "和老王跑千岛湖")
    val published = state.startsWith("published")
    val t = if (published) base.copy(published = true, startName = "临安区青山湖街道", endName = "临安区青山湖街道",
        tags = listOf("风景"), publishedRouteId = "r_ugc_demo", publishedTitle = "青山湖环线",
        distanceM = base.distanceM - 800) else base
    // With the prefix stripped, "publishedlong" and "long" pick the same seed text. Any other
    // suffix passes a null name.
    val seed = when (state.removePrefix("published")) {
        "empty" -> ""
        "long" -> "临安出发经太湖源镇翻过天目山大峡谷再绕回青山湖边吃一碗片儿川面"
        else -> null
    }
    TrackDetailContent(t, points = demoPoints(), auditStatus = if (published) "approved" else null)
    TrackRenameSheet(
        original = t.title, showHint = published, onSave = {}, onDismiss = {},
        name = seed,
    )
}

/**
 * Selects a detail state by key. Null points stand for loading and an empty list for missing. The
 * published states differ only in audit status, and unknown keys fall back to the plain sample
 * with demo points.
 */
@Composable
fun TrackDetailHarness(state: String) {
    val base = demoTracks.first()
    when (state) {
        "loading" -> TrackDetailContent(base, points = null)
        "missing" -> TrackDetailContent(base, points = emptyList())
        "submitted" -> TrackDetailContent(publishedTrack(base), points = demoPoints(), auditStatus = null)
        "pending" -> TrackDetailContent(publishedTrack(base), points = demoPoints(), auditStatus = "pending")
        "rejected" -> TrackDetailContent(publishedTrack(base), points = demoPoints(), auditStatus = "rejected")
        "approved" -> TrackDetailContent(publishedTrack(base), points = demoPoints(), auditStatus = "approved")
        "renamed" -> TrackDetailContent(
            publishedTrack(base).copy(title = "和老王跑千岛湖", publishedTitle = "青山湖环线"),
            points = demoPoints(), auditStatus = "approved",
        )
        "motion" -> {
            // The track and the content share one point list, so both stay consistent.
            val points = RideMotionFixture.points()
            TrackDetailContent(RideMotionFixture.track(points), points = points)
        }
        else -> TrackDetailContent(base, points = demoPoints())
    }
}

/** 示意已发布的轨迹：起止地点、标签、扣减后的距离、路线描述与地点区域 id。 */
private fun publishedTrack(base: RecordedTrack): RecordedTrack =
    base.copy(published = true, startName = "临安区青山湖街道", endName = "临安区太湖源镇",
        tags = listOf("弯道", "风景"), publishedRouteId = "r_ugc_demo",
        distanceM = base.distanceM - 800,
        aiSummary = "沿青山湖北岸一路向西,连续中低速弯,湖面视野开阔;后半段爬升明显。")
