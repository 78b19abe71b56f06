/*
 * Builds a fixed set of synthetic tracks, runs them through TrackMath shape, distance and ascent,
 * TrackTrim cropping and the TrackSampling reject gate, and shows each computed result beside its
 * expected string. Each Check holds a label, the expected value and the actual value, and the
 * lists from maxSpeedChecks and reanchorChecks are added to the same list. All the work sits
 * inside remember, so it runs on first composition and not on every recomposition. CheckList only
 * displays the finished list.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackSampling
import cn.galnevia.app.data.TrackTrim

@Composable
fun TrackMathHarness() {
    val results = remember {
        val loop = circle(30.23, 119.72, 500.0, 60)
        val outAndBack = line(30.23, 119.72, 1500.0, 30).let { out ->
            val back = out.reversed().drop(1).mapIndexed { i, p -> p.copy(t = out.last().t + (i + 1) * 1000L) }
            out + back
        }
        val p2p = line(30.23, 119.72, 5000.0, 60)
        val jitter = circle(30.23, 119.72, 50.0, 60)            // <2km 闭合抖动圈
        val dz = circle(30.23, 119.72, 500.0, 60, altStepM = 2.0) // 每点 +2m
        // 第 30 点海拔置 NaN,前后两段爬升都不计
        val altsWithHole = dz.toMutableList().also { it[30] = it[30].copy(alt = Double.NaN) }
        // Expected values are traced from the inputs. At +2 m per point over 60 points, ascent is
        // 59 × 2 = 118. Blanking index 30 loses the segments on both sides of it, which leaves 57
        // × 2 = 114. The jitter circle and the nine-point prefix are both expected to be classed
        // as p2p.
        listOf(
            Check("shapeOf 环线(r=500m 整圆)", "loop", TrackMath.shapeOf(loop)),
            Check("shapeOf 原路往返(出 1.5km 折回)", "outAndBack", TrackMath.shapeOf(outAndBack)),
            Check("shapeOf 点到点(直线 5km)", "p2p", TrackMath.shapeOf(p2p)),
            Check("shapeOf <2km 抖动圈(r=50m)", "p2p", TrackMath.shapeOf(jitter)),
            Check("shapeOf 点数 <10", "p2p", TrackMath.shapeOf(loop.take(9))),
            Check("haversine 1°纬度(km,取整)", "111", (TrackMath.haversine(0.0, 0.0, 1.0, 0.0) / 1000).toInt().toString()),
            Check("distanceM 直线 5km(允许 ±50m)", "约5000m", TrackMath.distanceM(p2p).let { d -> if (d in 4950..5050) "约5000m" else "${d}m" }),
            Check("distanceM 单点", "0", TrackMath.distanceM(p2p.take(1)).toString()),
            Check("ascentM 每点 +2m(59 段)", "118", TrackMath.ascentM(dz).toString()),
            Check("ascentM 中间断一个海拔 → 少两段", "114", TrackMath.ascentM(altsWithHole).toString()),
            Check("ascentM 全程无海拔(NaN)", "0", TrackMath.ascentM(loop).toString()),

            // ===== TrackTrim:fail-closed 剪裁,剪不掉时返回 null =====
            Check("trim 5km 直线截得掉", "true", (TrackTrim.trim(p2p) != null).toString()),
            Check("trim 截完首点离原起点 >400m", "true",
                (TrackTrim.trim(p2p)!!.let { TrackMath.haversine(it.first(), p2p.first()) } > 400.0).toString()),
            Check("trim r=50m 抖动圈 → null(不许放行)", "true", (TrackTrim.trim(jitter) == null).toString()),
            Check("trim 点太少 → null", "true", (TrackTrim.trim(p2p.take(4)) == null).toString()),

            // ===== 采样闸 reject 用例 =====
            Check("采样闸 收下好点", "收下",
                TrackSampling.reject(30.230000, 119.720000, 12.0, 1000L, 1000L, 0L, null, 5.0) ?: "收下"),
            Check("采样闸 精度 80m 挡掉", "挡掉",
                if (TrackSampling.reject(30.230000, 119.720000, 80.0, 1000L, 1000L, 0L, null, 5.0) != null) "挡掉" else "收下"),
            Check("采样闸 早于录制开始 挡掉", "挡掉",
                if (TrackSampling.reject(30.230000, 119.720000, 12.0, 500L, 1000L, 900L, null, 5.0) != null) "挡掉" else "收下"),
            Check("采样闸 距今 31s 挡掉", "挡掉",
                if (TrackSampling.reject(30.230000, 119.720000, 12.0, 1000L, 32000L, 0L, null, 5.0) != null) "挡掉" else "收下"),
            Check("采样闸 位移 3m 挡掉(<5m)", "挡掉", run {
                val prev = TrackPoint(30.230000, 119.720000, Double.NaN, 1000L, 0.0)
                // The label puts this candidate about 3 m from prev, below the 5.0 minimum-move
                // argument, so reject must return a non-null reason.
                if (TrackSampling.reject(30.230027139497015, 119.720000, 12.0, 2000L, 2000L, 0L, prev, 5.0) != null) "挡掉" else "收下"
            }),
            Check("采样闸 1s 跳 1km 挡掉(>200km/h)", "挡掉", run {
                val prev = TrackPoint(30.230000, 119.720000, Double.NaN, 1000L, 0.0)
                // One second after prev and, per its label, about 1 km away, so the implied speed
                // is above the limit the label names.
                if (TrackSampling.reject(30.239046499004886, 119.720000, 12.0, 2000L, 2000L, 0L, prev, 5.0) != null) "挡掉" else "收下"
            }),
            Check("采样闸 1s 走 30m 收下(108km/h)", "收下", run {
                val prev = TrackPoint(30.230000, 119.720000, Double.NaN, 1000L, 0.0)
                // reject returns null for an accepted point, so the elvis turns a pass into the
                // expected string and a rejection shows its reason instead.
                TrackSampling.reject(30.230271394970146, 119.720000, 12.0, 2000L, 2000L, 0L, prev, 5.0) ?: "收下"
            }),
            // 定位失败时的占位坐标(lat=Double.MIN_VALUE)必须被采样闸挡掉
            Check("采样闸 定位失败的占位坐标 挡掉", "挡掉",
                if (TrackSampling.reject(Double.MIN_VALUE, 0.0, 1.0, 1000L, 1000L, 0L, null, 5.0) != null) "挡掉" else "收下"),
        ) + maxSpeedChecks() + reanchorChecks()
    }
    CheckList(
        "TrackMath / TrackTrim / 采样闸 自检",
        "四组形状:环线 / 原路往返 / 点到点 / <2km 抖动圈 → loop / outAndBack / p2p / p2p。后半段验 fail-closed 截断、三道采样闸(精度 / 陈旧 / 跳变)、以及跳变闸锚点落错后的自愈(带断点的重锚:连续 3 个自洽才重锚,散点抽风不重锚)。",
        results,
    )
}
