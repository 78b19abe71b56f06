/*
 * Computes the pixel height of each section of the data card and builds the ordered lists of
 * metric tiles and photo-card rows. The `on` check decides whether each optional metric tile,
 * photo row, hero distance block and province block appears: the item must be selected and the
 * data must report it available for the style. `dataCardHeight` calls `tiles` once, so the same
 * filtered count drives both the tile grid and the province spacing. It then adds the hero,
 * provinces and footer heights and rounds the sum up to whole pixels. The photo card height is
 * taken entirely from `PhotoCardSpec`.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportText
import kotlin.math.ceil

/**
 * 数据卡的共享版式常量与尺寸公式：英雄区、数据方阵、到访省份、底部三码。
 */
object RideReportCardLayout {

    // 整张卡固定 1080 宽、内容区 64 内缩。
    const val W = 1080
    const val PAD = 64f
    /**
     * Equals W minus padding on both sides: 1080 − 2 × 64 = 952.
     */
    const val INNER = 952f
    const val TILE_ROW_GAP = 44f
    const val FOOTER_H = 156f
    const val ASC = 0.955f
    const val LINE = 1.2f

    /** 单行文字行高：字号 × 1.2。 */
    fun lineH(px: Float): Float = px * LINE

    /**
     * 26 × 1.2 + 8 + 72 × 1.2 = 31.2 + 8 + 86.4 = 125.6.
     */
    val TILE_H = lineH(26f) + 8f + lineH(72f)   // 数据方块：标题行 + 间距 + 数值行
    /**
     * 38 × 1.2 + 52 = 97.6.
     */
    val CELL_H = lineH(38f) + 52f               // 到访省份小方块

    /** 曲线区高度：年报更高。 */
    fun chartH(kind: RideReportKind): Float =
        if (kind == RideReportKind.YEAR) 296f else 246f

    /** 英雄区标题行高；带车辆时取车辆名行高 + 20。 */
    fun titleRowH(hasVehicle: Boolean): Float {
        // Without a vehicle this is max(36, 0) = 36; with one it is max(36, 33.6 + 20) = 53.6.
        return maxOf(lineH(30f), if (hasVehicle) lineH(28f) + 20f else 0f)
    }

    /**
     * Both `tiles` and `photoRows` wrap this in a local helper, so any availability rule in
     * `isAvailable` also filters those lists.
     */
    fun on(d: RideReportCardData, style: RideReportCardStyle, items: Set<RideReportCardItem>, i: RideReportCardItem): Boolean =
        i in items && d.isAvailable(i, style)

    /** 英雄区（标题区 + 英雄数字 + 曲线区）高度。 */
    fun heroH(d: RideReportCardData, style: RideReportCardStyle, items: Set<RideReportCardItem>): Float {
        var h = titleRowH(d.vehicleName != null) + 60f   // 标题行 + 间距
        if (on(d, style, items, RideReportCardItem.DISTANCE)) {
            h += lineH(34f) + 56f + lineH(240f)           // 标签行 + 间距 + 英雄数字行
        }
        // The year comes from startDay, so 20240101 gives 2024, and the line is counted only when
        // `since` would actually print text.
        if (style == RideReportCardStyle.ANNUAL && RideReportCardText.since(d.earliestDay, d.startDay / 10000) != null) {
            h += lineH(28f) + 30f + 16f                   // since 行及其间距
        }
        if (d.kind != RideReportKind.DAY) h += chartH(d.kind) + 40f  // 单日卡没有曲线区，不占高度
        // The trailing 40 is bottom spacing below the hero block.
        return h + 40f
    }

    fun tilesH(count: Int): Float {
        if (count == 0) return 0f
        // Three tiles per row, rounded up: 7 tiles → 3 rows.
        val rows = (count + 2) / 3
        // The gap appears only between rows; 7 tiles → 3 × 125.6 + 52 + 2 × 44 + 52 = 568.8.
        return rows * TILE_H + 52f + (rows - 1) * TILE_ROW_GAP + 52f
    }

    fun provincesH(count: Int, tilesEmpty: Boolean): Float {
        if (count == 0) return 0f
        // Four cells per row, rounded up: 5 provinces → 2 rows.
        val rows = (count + 3) / 4
        // The leading 52 is added only when there is no tile grid, because the grid already ends
        // with its own 52. Example with 5 provinces and tiles present: 40.8 + 22 + 195.2 + 16 + 52
        // = 326.
        return (if (tilesEmpty) 52f else 0f) + lineH(34f) + 22f + rows * CELL_H + (rows - 1) * 16f + 52f
    }

    /** 数据卡整卡高度：英雄区 + 数据方阵 + 到访省份（仅年报版）+ 底部三码。 */
    fun dataCardHeight(d: RideReportCardData, style: RideReportCardStyle, items: Set<RideReportCardItem>): Int {
        val tiles = tiles(d, style, items)
        val prov = if (style == RideReportCardStyle.ANNUAL && on(d, style, items, RideReportCardItem.PROVINCES))
            provincesH(d.provinces.size, tiles.isEmpty()) else 0f
        // The float sum is rounded up with ceil, so the card is never shorter than its content.
        return ceil(heroH(d, style, items) + tilesH(tiles.size) + prov + FOOTER_H).toInt()
    }

    /** 照片版整卡高度，完全复用 PhotoCardSpec。 */
    fun photoCardHeight(photoW: Int, photoH: Int): Int =
        PhotoCardSpec.cardHeight(PhotoCardSpec.photoAreaHeight(photoW, photoH))

    /** 一个数据方块：标题 + 一段或多段数值/单位。 */
    data class Tile(val item: RideReportCardItem, val key: String, val parts: List<PhotoCardSpec.Part>)

    /** 数据方阵的方块，按固定顺序筛出已选且可用的指标。 */
    fun tiles(d: RideReportCardData, style: RideReportCardStyle, items: Set<RideReportCardItem>): List<Tile> {
        fun on(i: RideReportCardItem) = RideReportCardLayout.on(d, style, items, i)
        fun single(v: String, u: String) = listOf(PhotoCardSpec.Part(v, u))
        val out = mutableListOf<Tile>()
        // The fixed order is days, rides, ascent, duration, max altitude, speed, lean. Ascent,
        // altitude and speed are skipped when their value is null, even if selected.
        if (on(RideReportCardItem.DAYS)) out += Tile(RideReportCardItem.DAYS, "骑行天数", single(d.days.toString(), "天"))
        if (on(RideReportCardItem.RIDES)) out += Tile(RideReportCardItem.RIDES, "骑行趟数", single(d.rides.toString(), "趟"))
        if (on(RideReportCardItem.ASCENT)) d.ascentM?.let { a ->
            out += Tile(RideReportCardItem.ASCENT, "累计爬升", single(RideReportText.grouped(a), "米"))
        }
        if (on(RideReportCardItem.DURATION)) out += Tile(RideReportCardItem.DURATION, "骑行时长", RideReportCardText.durationParts(d.durationS.toLong(), d.kind))
        if (on(RideReportCardItem.MAX_ALT)) d.maxAltM?.let { m ->
            out += Tile(RideReportCardItem.MAX_ALT, "最高海拔", single(RideReportText.grouped(m.toLong()), "米"))
        }
        if (on(RideReportCardItem.SPEED)) d.maxSpeedKmh?.let { k ->
            out += Tile(RideReportCardItem.SPEED, "最高速", single(k.toString(), "km/h"))
        }
        // Lean always gets a tile when enabled; a missing side prints as 0°, and the unit is
        // empty.
        if (on(RideReportCardItem.LEAN)) out += Tile(RideReportCardItem.LEAN, "最大倾角 · 估算", single(RideReportCardText.lean(d.leanLeftDeg, d.leanRightDeg), ""))
        return out
    }

    /** 条带左格的指标：日报显示趟数，其余显示天数。 */
    fun stripLeftItem(kind: RideReportKind): RideReportCardItem =
        if (kind == RideReportKind.DAY) RideReportCardItem.RIDES else RideReportCardItem.DAYS

    /** 一行"数值 + 单位 → 名称"。 */
    data class Row(val item: RideReportCardItem, val value: String, val unit: String?, val name: String)

    /** 照片版数据行的顺序、内容与过滤。 */
    fun photoRows(d: RideReportCardData, items: Set<RideReportCardItem>): List<Row> {
        /**
         * Availability is judged for the photo style regardless of the style the caller is
         * showing.
         */
        val style = RideReportCardStyle.PHOTO
        fun on(i: RideReportCardItem) = RideReportCardLayout.on(d, style, items, i)
        val out = mutableListOf<Row>()
        if (on(RideReportCardItem.ASCENT)) {
            d.ascentM?.let { out += Row(RideReportCardItem.ASCENT, RideReportText.grouped(it), "米", "累计爬升") }
        }
        /**
         * On day reports the strip's left cell already shows rides, so the rides row is dropped
         * there; days never get a row.
         */
        if (on(RideReportCardItem.RIDES) && stripLeftItem(d.kind) != RideReportCardItem.RIDES) {
            out += Row(RideReportCardItem.RIDES, d.rides.toString(), "趟", "骑行趟数")
        }
        if (on(RideReportCardItem.DURATION)) {
            // 多段时长拼成一个值，单位已含在值里。
            val parts = RideReportCardText.durationParts(d.durationS.toLong(), d.kind)
            // A week of 9000 s gives 2.5 h, which rounds to the single value "3 小时"; unit is null
            // because it is already in the value.
            out += Row(RideReportCardItem.DURATION, parts.joinToString(" ") { "${it.value} ${it.unit}" }, null, "骑行时长")
        }
        if (on(RideReportCardItem.MAX_ALT)) {
            d.maxAltM?.let { out += Row(RideReportCardItem.MAX_ALT, RideReportText.grouped(it.toLong()), "米", "最高海拔") }
        }
        if (on(RideReportCardItem.SPEED)) {
            d.maxSpeedKmh?.let { out += Row(RideReportCardItem.SPEED, it.toString(), "km/h", "最高速") }
        }
        if (on(RideReportCardItem.LEAN)) {
            out += Row(RideReportCardItem.LEAN, RideReportCardText.lean(d.leanLeftDeg, d.leanRightDeg), null, "最大倾角 左/右 · 估算")
        }
        return out
    }

}
