package cn.galnevia.app.ui.map

import cn.galnevia.app.data.Fmt

/** 判据用的构造轨迹 (WGS84): 以基准点 (LAT0, LON0) 为原点, 按北/东方向米数偏移生成。 */
internal object CriterionGeo {
    private const val LAT0 = 30.2361
    private const val LON0 = 120.0994
    /**
     * 6371000 × π / 180 metres per degree of latitude on a sphere.
     */
    private val M_PER_DEG_LAT = 111194.92664455873   // 每纬度米数 (地球半径 6371 km)

    // 0.5277194979622575 为 LAT0 的弧度
    fun at(north: Double, east: Double = 0.0) =
        LAT0 + north / M_PER_DEG_LAT to LON0 + east / (M_PER_DEG_LAT * Math.cos(0.5277194979622575))

    private val start = at(0.0)

    /**
     * Returns steps + 1 evenly spaced points that include both a and b; 30 steps give 31 points.
     */
    private fun line(a: Pair<Double, Double>, b: Pair<Double, Double>, steps: Int) =
        (0..steps).map { i -> (i.toDouble() / steps).let { a.first + (b.first - a.first) * it to a.second + (b.second - a.second) * it } }

    /** 直线向北 150m */
    val straight150: List<Pair<Double, Double>>
        get() = line(start, at(150.0), 30)

    /** 向北 2000m, 再到原点以东 94m */
    val home94: List<Pair<Double, Double>>
        get() = line(start, at(2000.0), 40) + line(at(2000.0), at(0.0, 94.0), 40)

    /** 向北走到 180m 后折回停在 150m */
    val stay150max180: List<Pair<Double, Double>>
        get() = listOf(start, at(60.0), at(120.0), at(180.0), at(165.0), at(150.0))

    /** 半径 12m 的圆弧: 一圈按 40 等分, 取 0..36 共 37 点 */
    val circle12: List<Pair<Double, Double>>
        get() = (0..36).map { i ->
            val p = 2.0 * Math.PI * i / 40
            val r = 12.0
            // The circle is centred 12 m east, so point 0 is the origin; i = 10 is 90°, 12 m north
            // and 12 m east.
            at(r * Math.sin(p), r * (1 - Math.cos(p)))
        }

    /** 向北至 60m, 再折向东回到原点以东 25m */
    val stay25max60: List<Pair<Double, Double>>
        get() = listOf(start, at(30.0), at(60.0), at(30.0, 20.0), at(0.0, 25.0))

    /**
     * Each pair is written lon,lat with 7 decimals, and pairs are joined by semicolons.
     */
    fun polyline(pts: List<Pair<Double, Double>>): String =
        pts.joinToString(";") { Fmt.num("%.7f,%.7f", it.second, it.first) }
}
