/*
 * Holds the photo card's layout constants and stateless helpers. Sizing runs in a chain:
 * photoAreaHeight picks the photo height, coverSrc crops the source to W by that height, and
 * cardHeight adds the fixed bottom bar. The rest formats text for durations, numbers, dates and
 * altitude, maps a fixed 25×25 grid to pixel cells, and decides which stats a record can show.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.Fmt
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 图文卡版式规格：尺寸、裁切、文本格式与二维码格子的几何。
 *
 * 卡由两段构成：照片区（高度按原图比例钳进上下限，超出居中裁）与底部信息条。
 */
object PhotoCardSpec {
    const val W = 1080
    const val MAX_PHOTO_H = 1350 // 照片区高度上限（4:5）
    const val MIN_PHOTO_H = 540 // 照片区高度下限（2:1 横幅）
    const val BAR_H = 300 // 底部信息条高度

    /** 照片区高度：原图比例缩放到宽 [W] 后钳进 [MIN_PHOTO_H, MAX_PHOTO_H]。宽高无效时取 810。 */
    fun photoAreaHeight(photoW: Int, photoH: Int): Int {
        if (photoW <= 0 || photoH <= 0) return 810
        // A 4000×3000 photo gives 810 and stays as it is. A 3000×4000 photo gives 1440, which is
        // clamped to 1350. A 6000×2000 photo gives 360, which is raised to 540.
        return (W * photoH.toDouble() / photoW).roundToInt().coerceIn(MIN_PHOTO_H, MAX_PHOTO_H)
    }

    /** 居中裁切：返回放大填满 [dstW]×[dstH] 所需的源矩形 `[l, t, r, b]`。 */
    fun coverSrc(srcW: Int, srcH: Int, dstW: Int, dstH: Int): IntArray {
        val srcAspect = srcW.toDouble() / srcH
        val dstAspect = dstW.toDouble() / dstH
        // A wider source keeps its full height and crops the width. For example, a 4000×3000
        // source into 1080×1350 (aspect 0.8) gives cw = 2400 and returns [800, 0, 3200, 3000].
        return if (srcAspect > dstAspect) {
            val cw = (srcH * dstAspect).roundToInt().coerceIn(1, srcW)
            // Integer halving sends any odd leftover pixel to the right side, or to the bottom in
            // the other branch.
            val l = (srcW - cw) / 2
            intArrayOf(l, 0, l + cw, srcH)
        } else {
            // Equal aspects also land in this branch, where ch comes out at about srcH and t at
            // about 0.
            val ch = (srcW / dstAspect).roundToInt().coerceIn(1, srcH)
            val t = (srcH - ch) / 2
            intArrayOf(0, t, srcW, t + ch)
        }
    }

    /** 时长的一段：数值 + 单位。小时数带非零分钟时给出第二段。 */
    data class Part(val value: String, val unit: String)

    fun durationParts(seconds: Int): List<Part> {
        /**
         * Negative input counts as 0. Below an hour, minutes are truncated, so 119 becomes "1 分钟".
         * Above an hour, seconds are dropped, so 3725 becomes 1 小时 plus 2 分.
         */
        val s = seconds.coerceAtLeast(0)
        if (s < 60) return listOf(Part(s.toString(), "秒"))
        if (s < 3600) return listOf(Part((s / 60).toString(), "分钟"))
        val h = s / 3600
        val m = s % 3600 / 60
        return if (m == 0) listOf(Part(h.toString(), "小时"))
        else listOf(Part(h.toString(), "小时"), Part(m.toString(), "分"))
    }

    /** 与 [Fmt.rideKmValue] 同一规则的公开入口。 */
    fun distanceKmText(distanceM: Int): String = Fmt.rideKmValue(distanceM)

    /**
     * Locale.US fixes comma grouping whatever the device locale, so 12345 becomes "12,345".
     */
    fun thousands(n: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(n)

    /**
     * The same instant can fall on different calendar days in different zones, so the result
     * depends on zone.
     */
    fun dateText(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
            .format(DateTimeFormatter.ofPattern("yyyy.MM.dd", Locale.US))

    /**
     * Both ends go through thousands and appear in the order given; they are not sorted.
     */
    fun altitudeRangeText(minM: Int, maxM: Int): String = "海拔 ${thousands(minM)} – ${thousands(maxM)} 米"

    /** 扫码格码板：25×25 位图，'1' 为深色格。 */
    val QR: List<String> = listOf(
        "1111111001010010001111111",
        "1000001010000100101000001",
        "1011101011101011001011101",
        "1011101011000110101011101",
        "1011101001110100101011101",
        "1000001000111110001000001",
        "1111111010101010101111111",
        "0000000011000001000000000",
        "1000001011010111111001110",
        "0000000110101011000111110",
        "0010101001111101010111011",
        "0011100010110010110101001",
        "1111001001011001001100001",
        "1110010011000101110100010",
        "1000001011111111011111011",
        "1011010101010010010101101",
        "1001101001110001111110100",
        "0000000011001100100010000",
        "1111111001010000101010001",
        "1000001001101101100010011",
        "1011101001101011111110111",
        "1011101001100010111000011",
        "1011101001111000100001101",
        "1000001000010010100110001",
        "1111111011100110101001001",
    )

    const val QR_N = 25

    /**
     * row and col must lie in 0 until QR_N, or the string indexing throws.
     */
    fun qrDark(row: Int, col: Int): Boolean = QR[row][col] == '1'

    /** 码格子在 [left, top, size] 方块内的像素矩形 `[l, t, r, b]`（四边各自取整 → 格间无缝）。 */
    fun qrCell(left: Float, top: Float, size: Float, row: Int, col: Int): IntArray {
        // Each edge is rounded on its own, so a cell's right edge equals the next cell's left
        // edge. With size 110 the cell is 4.4 px: col 1 spans 4 to 9 and col 2 starts at 9.
        val cell = size / QR_N
        return intArrayOf(
            (left + col * cell).roundToInt(), (top + row * cell).roundToInt(),
            (left + (col + 1) * cell).roundToInt(), (top + (row + 1) * cell).roundToInt(),
        )
    }

    /** 图文卡总高 = 照片区 + 底部信息条。 */
    fun cardHeight(areaH: Int): Int = areaH + BAR_H

    // ── 可选统计项 ────────────────────────────────────────────────

    /** 本条记录有数据才可用的统计项集合。 */
    fun availableStats(d: PhotoCardData): List<PhotoStat> = buildList {
        // The checks run in enum order. ASCENT needs both profile and ascentM, and LEAN needs both
        // lean angles.
        if (d.profile != null && d.ascentM != null) add(PhotoStat.ASCENT)
        if (d.profile != null) add(PhotoStat.PROFILE)
        if (d.profile != null) add(PhotoStat.MAX_ALT)
        if (d.avgBpm != null) add(PhotoStat.AVG_HR)
        if (d.leanLeftDeg != null && d.leanRightDeg != null) add(PhotoStat.LEAN)
        if (d.maxSpeedKmh != null) add(PhotoStat.MAX_SPEED)
    }

    /** 默认勾选可用集合中的 累计爬升 与 海拔剖面。 */
    fun defaultSelection(available: List<PhotoStat>): Set<PhotoStat> =
        available.filter { it == PhotoStat.ASCENT || it == PhotoStat.PROFILE }.toSet()
}
