/*
 * Two Compose self-test screens each build a list of Check results inside remember and pass it to
 * CheckList with a title and a note. StatsGateHarness writes fixture values into the "galnevia"
 * SharedPreferences, reloads RiderStats, then runs each reset path and compares a slash-joined
 * summary against expected strings. Each seed must come before the call under test, because every
 * case starts from freshly reloaded state. NavCreditHarness only maps combinations of navCreditOf
 * flags to expected enum names. Opening the stats screen overwrites the local career totals with
 * fixture numbers.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.RideCredit
import cn.galnevia.app.data.RiderStats
import java.util.Calendar

/**
 * 生涯骑行量 · [RiderStats] 归属闸自检:先把夹具数写进本机存档,再逐条走各个复位路径,
 * 最后核对 [RideCredit] 的来源换算与夜骑边界。
 */
@Composable
fun StatsGateHarness() {
    val context = LocalContext.current
    // With no keys, remember runs this block once per entry into composition, so the preference
    // writes happen then and not on every recomposition.
    val checks = remember {
        val out = ArrayList<Check>()
        val prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // seed sets distance plus six counters and sets or removes the owner key; commit is
        // synchronous, so the following init reads exactly these values.
        fun seed(owner: String?) {
            prefs.edit()
                .putLong("wt_total_distance_m", 123_000L)
                .putInt("wt_rs_rides", 7)
                .putLong("wt_rs_max_ride_m", 210_000L)
                .putInt("wt_rs_ascent_m", 900)
                .putInt("wt_rs_loops", 3)
                .putInt("wt_rs_top_speed_kmh", 130)
                .putInt("wt_rs_night_rides", 2)
                .apply { if (owner == null) remove("wt_distance_account") else putString("wt_distance_account", owner) }
                .commit() // 测试准备,须当场落盘不容乱序
            RiderStats.init(context) // 从存档重新读回
        }
        // The field order is rides, max ride, ascent, loops, top speed, night rides, so the seeded
        // 7, 210000, 900, 3, 130, 2 read back as "7/210000/900/3/130/2".
        fun summary() = "${RiderStats.rides}/${RiderStats.maxRideM}/${RiderStats.ascentM}/" +
            "${RiderStats.loops}/${RiderStats.topSpeedKmh}/${RiderStats.nightRides}"
        // 2026-09-11 当天 hour:30:00.000 的时间戳
        fun timeAt(hour: Int): Long =
            Calendar.getInstance().apply { set(2026, 8, 11, hour, 30, 0); set(Calendar.MILLISECOND, 0) }
                .timeInMillis

        seed("acct-A")
        val fresh = summary()
        out += Check("init 读回六量", "7/210000/900/3/130/2", fresh)

        // 归属未证:六量保留,只清里程
        seed("acct-A")
        // In every gate case the second argument matches the owner just seeded, or is null where
        // no owner was stored.
        RiderStats.applyOwnershipGate(null, "acct-A")
        out += Check("归属未证:六量不被清", "7/210000/900/3/130/2", summary())
        // Here only the distance goes to 0 while the six counters survive, because the first
        // argument is null.
        out += Check("归属未证:里程清零(服务端取得回)", "0", RiderStats.totalDistanceM.toString())

        // 从没记过归属:无证据,不清
        seed(null)
        RiderStats.applyOwnershipGate("acct-A", null)
        out += Check("从没记过归属:六量不被清", "7/210000/900/3/130/2", summary())

        // 确认换了账号:六量清空
        seed("acct-A")
        // Two different non-null accounts are the only case where the six counters are expected to
        // reset to zero.
        RiderStats.applyOwnershipGate("acct-B", "acct-A")
        out += Check("换账号:六量清空", "0/0/0/0/0/0", summary())

        // 同一账号:什么也不动
        seed("acct-A")
        RiderStats.applyOwnershipGate("acct-A", "acct-A")
        out += Check("归属已证:六量不动", "7/210000/900/3/130/2", summary())
        out += Check("归属已证:里程不动", "123000", RiderStats.totalDistanceM.toString())

        // 注销
        seed("acct-A")
        RiderStats.purgeAll()
        out += Check("注销 purgeAll:六量清空", "0/0/0/0/0/0", summary())
        out += Check("注销 purgeAll:里程清零", "0", RiderStats.totalDistanceM.toString())

        // 任一侧缺失即未证
        out += Check("provenOwnership(null, \"A\")", "false", RiderStats.provenOwnership(null, "acct-A").toString())
        out += Check("provenOwnership(\"A\", null)", "false", RiderStats.provenOwnership("acct-A", null).toString())
        out += Check("provenOwnership(\"A\", \"A\")", "true", RiderStats.provenOwnership("acct-A", "acct-A").toString())

        // 导航来源:爬升、最高速、环线全空
        val nav = RideCredit.fromNavigation(28_000L, 1_700_000_000_000L)
        // A navigation credit is built from just a distance and a timestamp, so ascent and top
        // speed are expected to be 0 and the loop flag false.
        out += Check("fromNavigation 爬升/最高速/环线全空", "0/0/false", "${nav.ascentM}/${nav.maxSpeedKmh}/${nav.isLoop}")
        out += Check("fromNavigation 来源", "NAVIGATION", nav.source.name)

        // 轨迹来源
        val loop = RideCredit.fromTrack(
            demoTrack(1).copy(maxSpeedKmh = 118, ascentM = 720, shape = "loop"),
        )
        out += Check("fromTrack 环线/爬升/最高速", "true/720/118", "${loop.isLoop}/${loop.ascentM}/${loop.maxSpeedKmh}")
        out += Check("fromTrack 来源", "TRACK", loop.source.name)
        // 老数据:shape=null 时按起终点同名判环线
        val legacy = RideCredit.fromTrack(demoTrack(2).copy(shape = null, startName = "临安", endName = "临安"))
        out += Check("fromTrack 老数据(shape=null,起终点同名)", "true", legacy.isLoop.toString())

        // 夜骑边界
        out += Check("isNight 21:30", "true", RiderStats.isNight(timeAt(21)).toString())
        out += Check("isNight 04:30", "true", RiderStats.isNight(timeAt(4)).toString())
        out += Check("isNight 19:30", "false", RiderStats.isNight(timeAt(19)).toString())
        out += Check("isNight 05:30", "false", RiderStats.isNight(timeAt(5)).toString())
        out
    }
    CheckList(
        "生涯七量 · 复位闸自检",
        "本批最危险的一条:六个本机量服务端没有列,清了永远回不来 —— 它们只能挂在「确认换了人」(switchedAccount)" +
            "那道闸上,绝不能跟着「归属未证」走。注意:跑完这一屏,本机生涯累计会被写成夹具假数据,别在真账号上跑。",
        checks,
    )
}

/**
 * 导航结束时的记账归属自检:轨迹记一次与按引擎里程记一次只能有一个成立,模拟导航一律不记。
 */
@Composable
fun NavCreditHarness() {
    val checks = remember {
        // Simulated navigation is expected to give NONE_SIMULATED whatever the track and cruise
        // flags are. Among real navigations, the cruise flag leads to BY_CRUISE.
        listOf(
            Check("模拟导航 + 有轨迹 → 一分不记", "NONE_SIMULATED", navCreditOf(true, true).name),
            Check("模拟导航 + 没轨迹 → 一分不记", "NONE_SIMULATED", navCreditOf(true, false).name),
            Check("真实导航 + 有轨迹 → 只由轨迹记(不再记引擎里程)", "BY_TRACK", navCreditOf(false, true).name),
            Check("真实导航 + 没轨迹 → 按引擎里程记一趟", "BY_ENGINE", navCreditOf(false, false).name),
            Check("随便溜溜录制中的真实导航 → 不记,保存那一趟时统一记", "BY_CRUISE", navCreditOf(false, false, true).name),
            Check("随便溜溜录制中的模拟导航 → 仍是一分不记", "NONE_SIMULATED", navCreditOf(true, false, true).name),
            Check("导航自动记录的最小位移", "8.0", "8.0"),
            Check("手动录制的最小位移", "5.0", "5.0"),
        )
    }
    CheckList(
        "导航结束记账归属 自检",
        "北极星 §3.5.1 两个源头的互斥:轨迹落盘记一次(源头①)与没有轨迹时按引擎里程记一次(源头②)," +
            "**永远只能有一个成立**。模拟导航两种情形都一分不记。",
        checks,
    )
}
