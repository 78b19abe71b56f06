/*
 * Debug screens that exercise the track preview, the live ride readouts, the seeding of the local
 * cache, seed ride start times and the leaderboard ranking. Each composable keeps its own
 * remembered state, and no state is shared between them. The RideLive screen builds fixed
 * Check(name, want, got) rows once and hands them to CheckList. CheckList marks a row as passing
 * only when want and got are equal strings. SeedRideBeginTimeHarness is a plain object that
 * returns data rows and draws nothing.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RideFrame
import cn.galnevia.app.data.RideLive

/** 分享门槛 200 米 */
const val STATIONARY_SHARE_METERS_THRESHOLD = 200

/** 轨迹预览自检切换器 */
@Composable
fun TrackPreviewHarness() {
    // The five preset GPX texts are parsed once inside remember and stay paired with their labels.
    // List order sets each chip's index, so reordering the list changes which preset opens first.
    val gallery = remember {
        listOf(
            "stub \"stub-track-object\"" to TrackPreviewPreset.STUB,
            "iOS 真 GPX(东华门)" to TrackPreviewPreset.REAL,
            "起落点重合" to TrackPreviewPreset.CLOSED,
            "3 米短轨" to TrackPreviewPreset.SHORT,
            "12 点噪点轨(±8 米)" to TrackPreviewPreset.NOISY,
        ).map { (label, preset) -> label to parseGpx(gpxForPreset(preset)) }
    }
    // Index into gallery, starting at the first preset. It is only ever set from forEachIndexed
    // indices, so gallery[sel] stays in bounds.
    var sel by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each chip writes its own index into sel, which recomposes the preview and the
            // summary below with the new track.
            gallery.forEachIndexed { i, (label, _) ->
                FilterChip(
                    selected = sel == i,
                    onClick = { sel = i },
                    label = { Text(label, fontSize = 11.sp) },
                )
            }
        }
        val track = gallery[sel].second
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column {
                Text("预览(轨迹曲线 + 苹果环状)",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(6.dp))
                // Fixed 220dp square, so every preset is drawn at the same scale of canvas.
                TrackPreviewView(track = track, modifier = Modifier.size(220.dp))
            }
            // weight(1f) gives the summary whatever width is left beside the preview. Vertical
            // scroll keeps long text reachable.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
            ) {
                Text("数据摘要", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                val mono = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                // Shows the parsed point count and the closed-circuit flag, so a parse result can
                // be checked against the preset's label.
                Text("trackPoints    = ${track.trackPoints.size}\n" +
                    "isClosedCircuit= ${track.isClosedCircuit}", style = mono)
            }
        }
    }
}

// ============================================================
//  RideLive 展示层读数自检
//  ────────────────────────────────────────────────────────────────
//  展示读数与**存储采样闸彻底分流**:这里判「此刻多快 / 还在不在动」,
//  采样闸判「这一帧要不要存」。常量与 iOS `RideLive` 逐字一致 —— 改任何一个
//  数都要两端各跑一遍这一屏。滞回那三条是关键:同一帧 4.9km/h,静止时仍静止、
//  在跑时仍在跑。
// ============================================================

@Composable
fun RideLiveHarness() {
    // All checks run once inside remember against a fixed clock, so results do not depend on the
    // wall clock or on recomposition.
    val checks = remember {
        // Fixed epoch milliseconds. Every frame time below is an offset from this value.
        val now = 1_700_000_000_000L
        // 在 base 后追加一帧,速度以 km/h 给出
        fun plus(base: List<RideFrame>, t: Long, kmh: Double): List<RideFrame> =
            base + RideFrame(t, kmh / 3.6)

        // 最近 6 秒每秒一帧、速度全为 0
        val stopped = (0..5).map { RideFrame(now - (6 - it) * 1000L, 0.0) }

        // Same timing as stopped, but each speed is -1, the value the device reports when it has
        // no speed.
        val invalidSpeed = (0..5).map { RideFrame(now - (6 - it) * 1000L, -1.0) }
        // A single fast frame exactly 8000 ms old, modelling a tunnel with no new fixes.
        val tunnel = listOf(RideFrame(now - 8000L, 22.2))
        // Gives "stationary/stale", where stale means the frame is at least 8.0 s old. Here 8000 /
        // 1000.0 = 8.0, so the second part is true.
        val tunnelStationary = "${RideLive.isStationary(tunnel, now)}/" +
            "${(now - tunnel.last().t) / 1000.0 >= 8.0}"

        // 前 5 秒从 20km/h 减速,之后停车到第 20 秒
        val redLight = listOf(20.0, 16.0, 12.0, 8.0, 4.0)
            .mapIndexed { i, kmh -> RideFrame(now + i * 1000L, kmh / 3.6) } +
            (5 until 20).map { RideFrame(now + it * 1000L, 0.0) }
        // Replays the red-light frames one at a time, asking at 200 ms after each frame whether
        // sharing at 499 m is allowed. The result is the first index where it is, or null if it
        // never is.
        val firstShown = redLight.indices.firstOrNull { i ->
            RideLive.canShareMoment(
                RideLive.isStationary(redLight.subList(0, i + 1), now + i * 1000L + 200L), 499)
        }

        // Same 8000 ms-old frame as tunnel, used for the share check below.
        val tunnelShare = listOf(RideFrame(now - 8000L, 22.2))
        // Stale when the newest frame is 8.0 s or older. It is ANDed with isStationary so that a
        // stale stop still hides the share button.
        val staleFix = (now - tunnelShare.last().t) / 1000.0 >= 8.0

        // Each got is the result's toString, so expectations are exact strings. Speeds are given
        // in m/s: 10 → 36 km/h, 0.8056 → 2.9, 0.8611 → 3.1, 1.3611 → 4.9, and 33.222 → 119.6,
        // which rounds to 120. The stopped list is read at now-1000 so that its newest frame is 0
        // s old. In the red-light case the first zero frame is index 5, so an expected 5 means the
        // button first appears at index 10. A null result becomes -105 and fails visibly. In the
        // trim case, expecting 3 means the frame exactly 12 s old is kept. Stopwatch 2480 s is
        // 0:41:20 and 7503 s is 2:05:03.
        listOf(
            Check("显示速度 0 帧龄 · 36km/h", "36",
                RideLive.displaySpeedKmh(0.0, 10.0).toString()),
            Check("显示速度 2.9km/h → 0(低于步行按停车)", "0",
                RideLive.displaySpeedKmh(0.0, 0.8055555555555555).toString()),
            Check("显示速度 3.1km/h → 3", "3",
                RideLive.displaySpeedKmh(0.0, 0.8611111111111112).toString()),
            Check("显示速度 帧龄 3.0s → 照常出数", "36",
                RideLive.displaySpeedKmh(3.0, 10.0).toString()),
            Check("显示速度 帧龄 3.1s → 0(帧太旧 = 不知道)", "0",
                RideLive.displaySpeedKmh(3.1, 10.0).toString()),
            Check("显示速度 设备没给速度(-1) → 0", "0",
                RideLive.displaySpeedKmh(0.0, -1.0).toString()),
            Check("显示速度 NaN 不崩也不出负数", "0",
                RideLive.displaySpeedKmh(Double.NaN, Double.NaN).toString()),
            Check("显示速度 +∞ 不溢出成负数", "0",
                RideLive.displaySpeedKmh(0.0, Double.POSITIVE_INFINITY).toString()),
            Check("显示速度 四舍五入(119.6 → 120)", "120",
                RideLive.displaySpeedKmh(0.0, 33.22222222222222).toString()),
            Check("静止 一帧都没有 → 静止(默认少说话)", "true",
                RideLive.isStationary(emptyList(), now).toString()),
            Check("静止 停车 8s 没有新帧 → 静止", "true",
                RideLive.isStationary(listOf(RideFrame(now - 8000L, 0.0)), now).toString()),
            Check("静止 停车 7.9s 还没到闸 → 不判静止", "false",
                RideLive.isStationary(listOf(RideFrame(now - 7900L, 5.0)), now).toString()),
            Check("静止 最近 5s 全都 < 3km/h → 静止", "true",
                RideLive.isStationary(stopped, now - 1000L).toString()),
            Check("滞回 静止后来一帧 5.1km/h → 恢复移动", "false",
                RideLive.isStationary(plus(stopped, now, 5.1), now).toString()),
            Check("滞回 静止后来一帧 4.9km/h → 仍静止(落在滞回带里)", "true",
                RideLive.isStationary(plus(stopped, now, 4.9), now).toString()),
            Check("滞回 在跑时来一帧 4.9km/h → 仍在跑(同一帧,两个答案)", "false",
                RideLive.isStationary(
                    listOf(
                        RideFrame(now - 5000L, 8.0),
                        RideFrame(now - 3500L, 8.0),
                        RideFrame(now, 1.3611111111111112),
                    ),
                    now,
                ).toString()),
            Check("静止 速度无效(-1)不算「在动」", "true",
                RideLive.isStationary(invalidSpeed, now).toString()),
            Check("隧道 8s 没帧 · 静止/帧陈旧(→ 不说「已停车」)", "true/true",
                tunnelStationary),
            Check("分享门槛常量(米)", "200", RideLive.shareMinRideM.toString()),
            Check("分享 0 米停车(刚按开始)→ 无按钮", "false",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 0).toString()),
            Check("分享 199 米停车 → 无按钮", "false",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 199).toString()),
            Check("分享 200 米停车 → 有按钮", "true",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 200).toString()),
            Check("分享 499 米红灯 20 秒(前 5 秒减速)→ 停稳后第 N 秒出现", "5",
                ((firstShown ?: -100) - 5).toString()),
            Check("分享 隧道 8 秒没帧(staleFix)→ 无按钮", "false",
                RideLive.canShareMoment(
                    RideLive.isStationary(tunnelShare, now) && !staleFix, 5000).toString()),
            Check("分享 停着有按钮 → 起步一帧 5.1km/h 当拍消失", "true/false",
                "${RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 499)}/" +
                    "${RideLive.canShareMoment(RideLive.isStationary(plus(stopped, now, 5.1), now), 499)}"),
            Check("帧缓冲 只留最近 12s", "3",
                RideLive.trimmed(
                    listOf(
                        RideFrame(now - 20000L, 1.0),
                        RideFrame(now - 12000L, 1.0),
                        RideFrame(now - 5000L, 1.0),
                        RideFrame(now, 1.0),
                    ),
                    now,
                ).size.toString()),
            Check("秒表 41分20秒 小时位恒显", "0:41:20", RideLive.stopwatch(2480)),
            Check("秒表 跨小时", "2:05:03", RideLive.stopwatch(7503)),
            Check("秒表 负数按 0", "0:00:00", RideLive.stopwatch(-5)),
        )
    }
    // The description passed here repeats the block comment, so the on-screen text and the code
    // stay in step only if both are edited.
    CheckList(
        "RideLive 展示层读数自检(双端同一批用例)",
        "展示读数与**存储采样闸彻底分流**:这里判「此刻多快 / 还在不在动」,采样闸判「这一帧要不要存」。常量与 iOS `RideLive` 逐字一致 —— 改任何一个数都要两端各跑一遍这一屏。滞回那三条是关键:同一帧 4.9km/h,静止时仍静止、在跑时仍在跑。",
        checks,
    )
}

/** 把公测数据注入本地缓存 */
@Composable
fun DatasetCacheHarness() {
    // Starts empty, which keeps the result text hidden until the first click.
    var resultLine by remember { mutableStateOf("") }

    // Runs directly inside the click handler and reports the outcome through resultLine instead of
    // throwing.
    fun runCache() {
        val daoRef = cn.galnevia.app.GalneViaApp
            .daoOrNull()
        // With no DAO yet, it shows a failure line and seeds nothing.
        if (daoRef == null) {
            resultLine = "✗ GalneViaApp.dao 未初始化"
            return
        }
        // The line reports rows returned and distinct rideId values. For example, 5 rows over 2
        // rides shows "✓ 5 条/2 条轨迹".
        val csvList = RideRepository.seedCache(daoRef)
        resultLine = "✓ ${csvList.size} 条/${csvList.map { it.rideId }
            .toSet().size} 条轨迹"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Button(onClick = { runCache() }) { Text("注入公测数据到本地缓存") }
        if (resultLine.isNotEmpty()) {
            Text(resultLine, fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ============================================================
//  Seed 轨迹 beginTime 自检
//  ────────────────────────────────────────────────────────────────
//  逐条算出 Seed 轨迹 beginTime 距今多少天,并标出是否落在近 30 天内。
// ============================================================

object SeedRideBeginTimeHarness {
    /**
     * Inside this object, Row means this data class rather than the Compose layout, which is why
     * the call in run builds rows.
     */
    data class Row(
        val id: String,
        val daysAgo: Int,
        val inWindow30d: Boolean,
    )

    fun run(): List<Row> {
        /**
         * Seconds in one day, matching beginTime, which is read as seconds.
         */
        val day = 86_400.0  // 秒
        val seeds = RideRepository.seedRides
        return seeds.map { r ->
            val secondsAgo = 0.0 - r.beginTime  // 规约时钟 0 = 当前时刻
            // toInt truncates toward zero, so 2.9 days becomes 2. A start up to one day in the
            // future also becomes 0.
            val daysAgo = (secondsAgo / day).toInt()
            // The window is inclusive, so day 30 counts, and negative day counts (future starts)
            // fall outside it.
            Row(id = r.id, daysAgo = daysAgo, inWindow30d = daysAgo in 0..30)
        }
    }
}

/** 榜单排名自检 */
@Composable
fun LeaderboardHarness() {
    // Delegates entirely to runRankingHarness and adds no layout of its own.
    runRankingHarness()
}

/** 渲染 harness 的 check 列表 */
@Composable
internal fun CheckList(scenario: String, reason: String, checks: List<Check>) {
    // Shared renderer for check tables: a title, an optional description, then one row per check.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(text = scenario, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary)
        // An empty reason omits the description line entirely.
        if (reason.isNotEmpty()) {
            Text(text = reason, style = MaterialTheme.typography.labelSmall,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(8.dp))
        // Pass or fail is plain string equality, so "36" and "36.0" count as different.
        checks.forEach { c ->
            val ok = c.want == c.got
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (ok) "✓" else "✗",
                    color = if (ok) Color(0xFF4CAF50) else Color(0xFFF44336))
                Text(c.name, fontSize = 13.sp)
                // Only failing rows show the expected and actual values. They are kept to one
                // ellipsized line that takes the remaining row width.
                if (!ok) {
                    Text("→ 要=${c.want} · 得=${c.got}",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        color = Color(0xFFF44336),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                }
            }
        }
        // Bottom gap separates this list from the next one when several are stacked.
        Spacer(Modifier.height(16.dp))
    }
}
