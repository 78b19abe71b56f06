/*
 * Runs a one-time self-test that drives TrackStore through real reads and writes under the app's
 * files directory and shows each expected-versus-actual result. One LaunchedEffect runs the steps
 * in a fixed order: purge, 101 adds, on-demand load, remove, reload, journal round-trip, a gapped
 * route, ledger and stats checks, and a final purge. Results collect in a local buffer and are
 * published to the state in one assignment, so CheckList sees null until every step has finished.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackStore

/** TrackStore 自检:真的读写 ctx.filesDir/tracks/。 */
@Composable
fun TrackStoreHarness() {
    val ctx = LocalContext.current
    // Null means the test is still running; CheckList gets null until the effect assigns the
    // buffer.
    var checks by remember { mutableStateOf<List<Check>?>(null) }
    // Keyed on Unit, so it runs once per entry into composition and the later state change does
    // not restart it.
    LaunchedEffect(Unit) {
        val buf = mutableListOf<Check>()

        // 0. 干净起步 + 基线
        val dir = java.io.File(ctx.filesDir, "tracks")
        // Waiting on the purge job keeps leftovers from an earlier run out of the list size and
        // the baselines taken next.
        TrackStore.purgeAll().join()
        val rowsBefore = RideLedger.allRows().size
        val statBefore = "${RiderStats.totalDistanceM} m / ${RiderStats.rides} 趟"

        // 1. add 超过 CAP(100):新陈代谢 + 老记录的点文件收尸
        val demoPts = (0 until 12).map { TrackPoint(30.23 + it * 0.0005, 119.72, 100.0, 1_700_000_000_000L + it * 1000L, 8.0) }
        // The 101st track is the last one added and so must survive the cap; later steps load and
        // remove it by this id.
        val lastId = demoTrack(101).id
        val n = 101
        // Step 6 depends on credit = false: these adds must leave ledger rows and rider stats
        // unchanged.
        for (i in 1..n) TrackStore.add(demoTrack(i), demoPts, credit = false)

        buf += Check("add $n 条后列表条数", "100", TrackStore.tracks.size.toString())
        buf += Check("最新一条在最前", "自检 #$n", TrackStore.tracks.first().title)
        // After 101 adds with 100 entries kept, the oldest, #1, is the one expected to be dropped.
        buf += Check("被淘汰的 #1 已不在列表", "true", TrackStore.tracks.none { it.id == "selftest-01" }.toString())
        buf += Check("被淘汰的 #1 点文件已删", "false", java.io.File(dir, "selftest-01.json").exists().toString())
        buf += Check("留下的 #$n 点文件在", "true", java.io.File(dir, "$lastId.json").exists().toString())

        // 2. 按需装载
        val loaded = TrackStore.load(lastId)
        buf += Check("按需装载点数", "12", loaded.size.toString())

        // 3. remove 路径
        TrackStore.remove(lastId)
        buf += Check("remove 后列表条数", "99", TrackStore.tracks.size.toString())
        buf += Check("remove 后点文件已删", "false", java.io.File(dir, "$lastId.json").exists().toString())

        // 4. 会话日志:open → append N → pendingSession 能找回 → clearSession → 无残留
        val reloaded = TrackStore.reloadForSelfTest()
        buf += Check("重新装载后条数", "99", reloaded.size.toString())
        TrackStore.journalOpen(1_700_000_000_000L)
        demoPts.take(8).forEach { TrackStore.journalAppend(it) }
        val pending = TrackStore.pendingSession()
        buf += Check("pendingSession 点数", "8", (pending?.points?.size ?: -1).toString())
        buf += Check("pendingSession 开始时刻", "1700000000000", (pending?.startMs ?: -1L).toString())
        TrackStore.clearSession()
        buf += Check("clearSession 后无残留", "null", TrackStore.pendingSession()?.toString() ?: "null")

        // 5. 带断点的轨迹:2 段 × 6 点(相邻点 ≈20m),第二段首点标为断点。
        //    磁盘往返后重算里程应与录制时一致,断点标记也应保留。
        val seg1 = (0 until 6).map { pt(30.23 + it * 20 / 110_540.0, 119.72, 1_700_000_000_000L + it * 1000L) }
        // The second segment starts a degree away in latitude and longitude, so the 190..210 check
        // below passes only if distanceM does not count the jump into the point marked gap.
        val seg2 = (0 until 6).map {
            pt(31.23 + it * 20 / 110_540.0, 120.72, 1_700_000_000_000L + (it + 6) * 1000L).copy(gap = it == 0)
        }
        val route = seg1 + seg2
        val recordedM = TrackMath.distanceM(route)
        TrackStore.add(demoTrack(30).copy(distanceM = recordedM), route, credit = false)
        val reloadedRoute = TrackStore.load("selftest-30")
        // 期望:两段各 5×20m,约 200m
        val okRecorded = recordedM in 190..210
        buf += Check("带断点的轨迹:录制时里程(2×5×20m)", "约200m", if (okRecorded) "约200m" else "${recordedM}m")
        buf += Check("带断点的轨迹:磁盘装载后重算一致", recordedM.toString(), TrackMath.distanceM(reloadedRoute).toString())
        // Index 6 is the first point of seg2, the only point built with gap = true.
        buf += Check("带断点的轨迹:断点标记活着回来", "true", reloadedRoute.getOrNull(6)?.gap?.toString() ?: "点丢了")

        // 6. 流水账行数不变(自检轨迹不记账)
        buf += Check("流水账行数不变(自检轨迹不记账)", rowsBefore.toString(), RideLedger.allRows().size.toString())
        buf += Check("生涯累计不变(自检轨迹不记账)", statBefore, "${RiderStats.totalDistanceM} m / ${RiderStats.rides} 趟")

        // 7. purgeAll:列表 + 磁盘 + 目录本体,一次到底
        TrackStore.purgeAll().join()
        buf += Check("purgeAll 后列表条数", "0", TrackStore.tracks.size.toString())
        // purgeAll is expected to remove the tracks directory itself, not only the files inside
        // it.
        buf += Check("purgeAll 后目录不存在", "false", dir.exists().toString())

        checks = buf
    }

    CheckList(
        "TrackStore 自检(真的读写 filesDir/tracks/)",
        "add 101 条 → 列表 100 条 → 最老的 #1 点文件不存在 → remove 一条 → 会话日志 → 流水账行数不变 → purgeAll 目录空。",
        checks
    )
}
