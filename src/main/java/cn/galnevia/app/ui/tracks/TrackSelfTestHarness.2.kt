/*
 * Builds two lists of Check self-test cases, each pairing a label and an expected string with the
 * actual result rendered as a string. maxSpeedChecks runs TrackMath.maxSpeedKmh on short synthetic
 * point pairs and runs the Fmt formatters on fixed second counts. reanchorChecks uses feed to push
 * point sequences through a separate TrackSampler per scenario. It then compares the kept point
 * counts, gap flags, distance and reanchorCount against expectations, and round-trips TrackPoint
 * through trackJson. feed resets each sampler to its first point's time, so no scenario depends on
 * another.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackSampler
import cn.galnevia.app.data.trackJson

// ── 最高时速：设备速度优先，无设备速度才几何兜底；以及 Fmt 的时长格式 ──
internal fun maxSpeedChecks(): List<Check> {
    // Fixed epoch-millisecond base, so every synthetic timestamp and every expected value is
    // reproducible.
    val t0 = 1_700_000_000_000L

    // 设备回报 20 m/s（=72km/h），点间几何只有 5 m/s → 峰值 72
    val devOnly = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 10.0, 2L, 20.0))

    // 无设备速度、30m/2s → 几何兜底 54
    val geoFallback = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 30.0, 2L, -1.0))

    // 无设备速度、14m/2s → 不到 15m 不兜底，归 0
    val below = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 14.0, 2L, -1.0))

    // 无设备速度、30m/1s → 不到 2 秒不兜底，归 0
    val short = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 30.0, 1L, -1.0))

    // 断点那一对：不算（1000m/2s 本会算出 1800km/h）
    val bridged = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 1000.0, 2L, -1.0, true))

    // Keeping only the first point leaves no pair to measure, so the expected peak is 0.
    val solo = TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 30.0, 2L, -1.0).take(1))

    // 取整：峰值与同屏当前速度同一口径（15.4333 m/s = 55.56 km/h）
    val consistent = "${TrackMath.maxSpeedKmh(maxSpeedChecksPair(t0, 10.0, 2L, 15.433333333333334))}/" +
        "${RideLive.displaySpeedKmh(0.0, 15.433333333333334)}"

    // A wrong expectation is reported through the Check itself, with the actual string, rather
    // than by throwing.
    return listOf(
        Check("最高时速 设备速度优先(20m/s,几何只有 5m/s)", "72", devOnly.toString()),
        Check("最高时速 无设备速度 30m/2s 兜底", "54", geoFallback.toString()),
        Check("最高时速 无设备速度 14m/2s(<15m)不兜底", "0", below.toString()),
        Check("最高时速 无设备速度 30m/1s(<2s)不兜底", "0", short.toString()),
        Check("最高时速 断点那一对不兜底(否则 1800km/h)", "0", bridged.toString()),
        Check("最高时速 单点", "0", solo.toString()),
        Check(
            "最高时速 取整同屏上当前(55.56 → 56 / 56)",
            "56/56", consistent,
        ),
        Check("Fmt.hm 0 秒", "0秒", Fmt.hm(0)),
        Check("Fmt.hm 33 秒", "33秒", Fmt.hm(33)),
        Check("Fmt.hm 59 秒", "59秒", Fmt.hm(59)),
        Check("Fmt.hm 60 秒", "1分钟", Fmt.hm(60)),
        Check("Fmt.hm 41 分 59 秒(不进位)", "41分钟", Fmt.hm(2519)),
        Check("Fmt.hm 59 分 59 秒", "59分钟", Fmt.hm(3599)),
        Check("Fmt.hm 3600 秒(整小时)", "1小时", Fmt.hm(3600)),
        Check("Fmt.hm 3660 秒", "1小时1分", Fmt.hm(3660)),
        Check("Fmt.hm 2 小时整", "2小时", Fmt.hm(7200)),
        Check("Fmt.hm 2 小时 5 分", "2小时5分", Fmt.hm(7500)),
        Check("Fmt.hm 负数按 0", "0秒", Fmt.hm(-5)),
        Check("Fmt.duration 59 秒(不足一分钟)", "不到1分钟", Fmt.duration(59)),
        Check("Fmt.duration 41 分", "约41分钟", Fmt.duration(2460)),
        Check("Fmt.duration 59 分 59 秒", "约59分钟", Fmt.duration(3599)),
        Check("Fmt.duration 3600 秒(整小时)", "约1小时", Fmt.duration(3600)),
        Check("Fmt.duration 3660 秒", "约1小时1分", Fmt.duration(3660)),
        Check("Fmt.duration 2 小时 41 分", "约2小时41分", Fmt.duration(9660)),
    )
}

// ── 重锚：远处连续的点应重锚并打断点，散点和被正常点打断的待定簇不重锚；gap 字段的落盘往返 ──
internal fun reanchorChecks(): List<Check> {
    val t0 = 1_700_000_000_000L
    // Shared start point for all three sampler scenarios; the far points sit near (30.23, 119.72),
    // across the Pacific from it.
    val anchor = pt(37.422, -122.084, t0)

    // 锚点 + 远处 5 个每秒 20m 的点 → 重锚一次，第 2 个点打上断点
    val sampler = TrackSampler(5.0)
    // Expected result is 6 points: the anchor plus the five far points. Only the second kept point
    // should carry gap=true.
    val reanchored = feed(sampler, listOf(anchor)
        + (1..5).map { reanchorChecksHz(t0, it, it.toLong()) })
    // The value is in metres despite the name. Four 20 m steps between the five far points give
    // about 80, and 76..84 is accepted.
    val mathKm = TrackMath.distanceM(reanchored)
    // Clearing every gap flag makes the anchor-to-far jump count as distance again, so the check
    // expects more than 9,000,000 m.
    val noRebase = TrackMath.distanceM(reanchored.map { it.copy(gap = false) })

    // 锚点 + 四个彼此相距很远的散点 → 不重锚，一个都不收
    val sampler2 = TrackSampler(5.0)
    // Each point is far from both the anchor and the others, so only the anchor is expected to be
    // kept.
    val kept = feed(sampler2, listOf(
        anchor, pt(30.23, 119.72, t0 + 1000),
        pt(39.9, 116.4, t0 + 2000), pt(23.13, 113.26, t0 + 3000),
        pt(30.57, 104.07, t0 + 4000),
    ))

    // 待定簇中间夹一个离锚点约 20m 的正常点 → 不重锚，只收下锚和这个正常点
    val sampler3 = TrackSampler(5.0)
    // 0.000180929980094° × 110540 m/° ≈ 20 m north of the anchor. This ordinary point sits between
    // the pending far points, so no reanchor is expected.
    val kept3 = feed(sampler3, listOf(
        anchor, reanchorChecksHz(t0, 1, 1L), reanchorChecksHz(t0, 2, 2L),
        pt(37.422180929980094, -122.084, t0 + 3000),
        reanchorChecksHz(t0, 3, 4L), reanchorChecksHz(t0, 4, 5L),
    ))

    // 老轨迹无 gap 字段 → 默认 false；gap=true 经编码、解码往返后仍在
    val legacy = runCatching {
        // This JSON has no gap key, and decoding it is expected to yield gap=false. runCatching
        // turns a decode failure into null, which the check then shows as "解码失败".
        trackJson.decodeFromString(TrackPoint.serializer(),
            """{"lat":30.23,"lon":119.72,"alt":100.0,"t":1700000000000,"speed":-1.0}""")
    }.getOrNull()
    val roundtrip = runCatching {
        // gap is set to true before encoding, so a false after decoding would mean the flag was
        // dropped on disk.
        val str = trackJson.encodeToString(TrackPoint.serializer(), reanchorChecksHz(t0, 1, 1L).copy(gap = true))
        trackJson.decodeFromString(TrackPoint.serializer(), str)
    }.getOrNull()

    return listOf(
        Check("重锚 收下的点数(1 锚 + 5 杭州)",
            "6", reanchored.size.toString()),
        Check("重锚 断点在第 2 个点上", "false/true/false",
            reanchored.take(3).joinToString("/") { it.gap.toString() }),
        Check("重锚 里程从 0 重新长(4×20m)", "约80m",
            if (mathKm in 76..84) "约80m" else "${mathKm}m"),
        Check("重锚 抹掉断点 = 跨太平洋直线(修之前的口径)", "true",
            (noRebase > 9_000_000).toString()),
        Check("重锚 次数", "1", sampler.reanchorCount.toString()),
        Check("散点抽风 不重锚", "0", sampler2.reanchorCount.toString()),
        Check("散点抽风 一个点都不收(只剩起点)", "1", kept.size.toString()),
        Check("正常点打断待定簇 → 不重锚", "0", sampler3.reanchorCount.toString()),
        Check("正常点打断待定簇 → 只收下锚 + 那个正常点", "2", kept3.size.toString()),
        Check("老轨迹没有 gap 键也解得出来", "false", (legacy?.gap ?: "解码失败").toString()),
        Check("gap=true 经落盘往返还在", "true", (roundtrip?.gap ?: "解码失败").toString()),
    )
}

// 从 (30.23, 119.72) 往北第 iLat 步，每步 20m（纬度 1° ≈ 110540m），时间为 t0 + sec 秒
private fun reanchorChecksHz(t0: Long, iLat: Int, sec: Long) = pt(30.23 + 20 * iLat / 110540.0, 119.72, t0 + sec * 1000)

/** 把点依次喂给 [sampler](精度 8 m,以点自身时间为此刻),收下的点按序返回。 */
private fun feed(sampler: TrackSampler, pts: List<TrackPoint>): List<TrackPoint> {
    // An empty list resets the sampler to time 0 and returns an empty list.
    sampler.reset(pts.firstOrNull()?.t ?: 0L)
    val out = ArrayList<TrackPoint>()
    // Only Take outcomes contribute, and one Take may add several points at once. Every other
    // outcome adds nothing.
    for (p in pts) (sampler.offer(p, 8.0, p.t) as? TrackSampler.Outcome.Take)?.let { out += it.points }
    return out
}
