/*
 * Turns an SDK route shape into an along-route request. build compares how far the shape's first
 * and last points lie from the given start and end, both raw and after convert, and uses the
 * closer reading for every point. It then drops consecutive duplicates, sums haversine distances
 * and formats a lon,lat string. durationS reads the SDK time as seconds or minutes, whichever
 * gives a plausible average speed.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AlongRequest
import java.util.Locale

/**
 * 把 SDK 路线形状点整理成沿途请求：判断形状点是否需要坐标转换，去重后生成坐标串，并估算距离与时长。
 */
object SdkRouteAlong {

    /** 起终点偏离路线首末点之和的阈值(m)：转换前后都不小于此值即视为过远。 */
    const val FAR_M = 1000.0

    /** SDK 路线形状：逐点纬度/经度及 SDK 给出的长度、时间和路线序号。 */
    class Shape(val lat: DoubleArray, val lng: DoubleArray, val sdkLength: Double, val sdkTime: Double, val routeCount: Int, val routeIndex: Int)

    /**
     * 由 [sdkTime] 推算时长(秒)：先按秒解释，不合理再按分钟换算；平均速度须在 1~60 m/s 之间。
     * 无效输入或两种解释都不合理时返回 0。
     */
    fun durationS(sdkTime: Double, distM: Int): Int =
        if (sdkTime <= 0.0 || distM <= 0) 0
        else if (plausible(distM, sdkTime)) sdkTime.toInt()
        else (sdkTime * 60).let { d -> if (plausible(distM, d)) d.toInt() else 0 }

    /**
     * Both bounds are inclusive. For 10 000 m and sdkTime 20, reading it as seconds gives 500 m/s,
     * so it is read as minutes: 1200 s at 8.3 m/s, returned as 1200.
     */
    private fun plausible(d: Int, t: Double) = (d / t).let { s -> 1.0 <= s && s <= 60.0 }

    fun isDirect(legCount: Int, pointCount: Int): Boolean = legCount == 0 && pointCount == 1

    /** 选中序号越界时退回 0。 */
    fun routeIndex(selected: Int, count: Int): Int = if (selected in 0 until count) selected else 0

    sealed interface Outcome

    /** [raw] 为生成的请求；[converted] 表示形状点是否经过转换；[offRawM]/[offConvM]/[points] 供诊断。 */
    class Built(val raw: AlongRequest.Raw, val converted: Boolean, val offRawM: Int, val offConvM: Int, val points: Int) : Outcome
    class Far(val offRawM: Int, val offConvM: Int) : Outcome

    /**
     * 比较原始与转换后的形状首末点到 [start]/[end] 的偏离，选偏离小的一种生成请求。
     * 形状点不足两点或去重后不足两点返回 null；两种偏离都不小于 [FAR_M] 返回 [Far]。
     */
    fun build(
        shape: Shape,
        start: Pair<Double, Double>,
        end: Pair<Double, Double>,
        convert: (lat: Double, lng: Double) -> Pair<Double, Double>,
    ): Outcome? {
        val n = minOf(shape.lat.size, shape.lng.size)
        if (n < 2) return null
        val aR = convert(shape.lat[0], shape.lng[0])
        val bR = convert(shape.lat[n - 1], shape.lng[n - 1])
        val offRaw = dist(start, shape.lat[0] to shape.lng[0]) + dist(end, shape.lat[n - 1] to shape.lng[n - 1])
        val offConv = dist(start, aR) + dist(end, bR)
        // Offsets of 1500 raw and 200 converted build with conversion, while 1200 and 1100 both
        // reach FAR_M and return Far.
        if (minOf(offRaw, offConv) >= FAR_M) return Far(offRaw.toInt(), offConv.toInt())
        // When the offsets are equal, the raw points are kept.
        val converted = offConv < offRaw
        // 逐点取（必要时转换）坐标，跳过与上一点相同的点
        val sampled = ArrayList<Pair<Double, Double>>(n)
        for (i in 0 until n) {
            val p = if (converted) convert(shape.lat[i], shape.lng[i]) else shape.lat[i] to shape.lng[i]
            // Pairs compare by value, so only exact repeats next to each other are dropped; a
            // point that returns later is kept.
            if (sampled.lastOrNull() != p) sampled.add(p)
        }
        if (sampled.size < 2) return null
        // The distance is truncated to whole metres, and durationS receives the truncated value.
        val dist = sampled.zipWithNext().sumOf { (p1, p2) -> dist(p1, p2) }.toInt()
        // 坐标串格式：经度,纬度;经度,纬度...
        val coords = sampled.joinToString(";") {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            String.format(Locale.US, "%.6f,%.6f", it.second, it.first)
        }
        return Built(AlongRequest.Raw(coords, dist, durationS(shape.sdkTime, dist)), converted,
            offRaw.toInt(), offConv.toInt(), sampled.size)
    }

    private fun dist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double =
        AlongTrack.haversineM(a.first, a.second, b.first, b.second)
}
