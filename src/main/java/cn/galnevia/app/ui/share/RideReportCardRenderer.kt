/*
 * Renders a ride report as a 1080 px wide opaque bitmap in one of two layouts, chosen in render by
 * whether the style is PHOTO. The data layout asks RideReportCardLayout (L) for the total height
 * first, then draws the gradient hero, the stat tiles, the optional province grid, a divider and
 * the brand row, moving a running y cursor down the card. The photo layout sizes the card from the
 * photo through PhotoCardSpec, draws the photo and its shades, then the left data column and the
 * bottom strip. In both layouts, L decides which items are on and how tall each block is, so every
 * y step here must match the heights L reports. The only state the object holds is the lazily
 * built icon path map.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.PathParser
import cn.galnevia.app.data.RidePlaceName
import cn.galnevia.app.data.RideReportBar
import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportText
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.max
import kotlin.math.min

/**
 * 骑行报告卡图片渲染 —— 1080 px 宽,android Paint 手绘,复用 [PhotoCardRenderer] 的文字画笔、
 * 照片/遮罩、省略与品牌行。位置尺寸取自 [RideReportCardLayout](简名 `L`)。
 *
 * 两套视觉:数据版(品牌渐变头图、数据 Tile、柱图 + 点亮省份)
 * ↔ 照片版([RideReportCardStyle.PHOTO]:照片 + 遮罩 + 左列数据 + 底部统计带 + 品牌行)。
 */
object RideReportCardRenderer {

    /**
     * Short alias for the layout object; every block height and on/off check below goes through
     * it.
     */
    private val L = RideReportCardLayout
    /**
     * Card width as a float, matching the 1080 px bitmap width; the content area runs from 64 to
     * 1016.
     */
    private val WF = 1080f

    // ══════════════════════════════════ 入口 ══════════════════════════════════

    /**
     * @param photo 仅 [RideReportCardStyle.PHOTO] 用;null 时用 [PhotoCardPlaceholder] 代替
     * @param brandIcon 品牌图标,交给 [PhotoCardRenderer.drawBrandRow]
     * @param nickname 用户昵称,经 [ShareNickname.headline] 并入标题
     */
    fun render(
        d: RideReportCardData,
        style: RideReportCardStyle,
        items: Set<RideReportCardItem>,
        photo: Bitmap?,
        brandIcon: Bitmap?,
        nickname: String? = null,
    ): Bitmap =
        if (style == RideReportCardStyle.PHOTO) {
            // A missing photo is replaced by the placeholder, so the photo layout always has real
            // width and height to size the card from.
            renderPhoto(d, items, photo ?: PhotoCardPlaceholder.bitmap(), brandIcon, nickname)
        } else {
            renderData(d, style, items, brandIcon, nickname)
        }

    // ══════════════════════════════ 数据版 ══════════════════════════════

    private fun renderData(
        d: RideReportCardData, style: RideReportCardStyle,
        items: Set<RideReportCardItem>, brandIcon: Bitmap?, nickname: String?,
    ): Bitmap {
        // The bitmap height is fixed here, before drawing starts, so every block drawn below must
        // fit inside the height the layout computed.
        val totalH = L.dataCardHeight(d, style, items)
        val bmp = Bitmap.createBitmap(1080, totalH, Bitmap.Config.ARGB_8888)
        // The card is marked opaque; the full-card drawColor below leaves no transparent pixels.
        bmp.setHasAlpha(false)
        val c = Canvas(bmp)
        c.drawColor(argb(AppColors.card))

        val heroH = L.heroH(d, style, items).toFloat()
        drawHero(c, d, style, items, heroH, nickname)

        var y = heroH
        val tiles = L.tiles(d, style, items)
        // The 52 px gap above the tiles is added only when drawing; y advances by
        // L.tilesH(tiles.size) alone, so that height has to account for the gap.
        if (tiles.isNotEmpty()) { drawTiles(c, tiles, y + 52f); y += L.tilesH(tiles.size) }
        if (style == RideReportCardStyle.ANNUAL && L.on(d, style, items, RideReportCardItem.PROVINCES)) {
            // The 52 px top gap goes to the provinces only when no tiles come before them, and
            // provincesH receives tiles.isEmpty() so the height it reports can follow the same
            // rule.
            drawProvinces(c, d.provinces, (if (tiles.isNotEmpty()) 0f else 52f) + y); y += L.provincesH(d.provinces.size, tiles.isEmpty())
        }
        val lp = Paint().apply { color = argb(AppColors.line) }
        // A 2 px divider closes the content; the brand row starts 30 px below it.
        c.drawRect(0f, y, WF, y + 2f, lp)
        y += 2f
        PhotoCardRenderer.drawBrandRow(c, y + 30f, brandIcon)
        return bmp
    }

    /** 品牌渐变 hero:车辆名芯片 + 标题 / 累计标签 + 大号距离 / 年报起始芯片 / 柱图。 */
    private fun drawHero(
        c: Canvas, d: RideReportCardData, style: RideReportCardStyle,
        items: Set<RideReportCardItem>, heroH: Float, nickname: String?,
    ) {
        // The gradient runs diagonally from the hero's top-left corner to its bottom-right corner
        // and is clamped beyond those points.
        c.drawRect(0f, 0f, WF, heroH, Paint().apply {
            shader = LinearGradient(0f, 0f, WF, heroH,
                argb(AppColors.brand), argb(AppColors.brandDark), Shader.TileMode.CLAMP)
        })
        val onBrand = argb(AppColors.card)
        val onBrandSoft = argb(AppColors.card, 0.85f)
        // The chip fill is the card colour at 16% alpha, which shows as a translucent band over
        // the brand gradient.
        val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(AppColors.card, 0.16f) }
        val titleRowH = L.titleRowH(d.vehicleName != null)

        // 车辆名芯片:标题行内靠右、垂直居中,过长截断加省略号
        val vehicle = d.vehicleName
        // 952 is the content width (1080 − 2 × 64). When a vehicle chip is drawn, the title loses
        // the chip width plus a 24 px gap; for example, a 200 px name gives chipW 256 and
        // titleMaxW 672.
        val titleMaxW = if (vehicle == null) 952f else run {
            val tp = paint(28f, 600, onBrand, 0.02f)
            var s: String = vehicle
            // Characters are dropped until the name measures at most 420 px or one character is
            // left. If anything was cut, one more character goes so the "…" has room.
            while (s.length > 1 && tp.measureText(s) > 420f) s = s.dropLast(1)
            if (s != vehicle) s = s.dropLast(1) + "…"
            val chipW = tp.measureText(s) + 56f
            val chipH = L.lineH(28f) + 20f
            val chipLeft = WF - 64f - chipW
            // The chip is centred vertically inside the title row, which starts at y = 60.
            val chipTop = 60f + (titleRowH - chipH) / 2f
            c.drawRoundRect(RectF(chipLeft, chipTop, chipLeft + chipW, chipTop + chipH), chipH / 2f, chipH / 2f, chipPaint)
            c.drawText(s, chipLeft + 28f, chipTop + 10f + 26.74f, tp)
            952f - (chipW + 24f)
        }
        // 大标题 = 昵称签名 + 时间段标题
        val tp = paint(30f, 600, onBrand, 0.06f)
        val title = ShareNickname.headline(nickname, RideReportCardText.title(d.kind, d.startDay, d.endDay))
        // The title is first shrunk down to at most 70% of its size; ellipsize then cuts whatever
        // still exceeds titleMaxW at that size.
        fit(tp, title, titleMaxW, minScale = 0.7f)
        val title2 = PhotoCardRenderer.ellipsize(tp, title, titleMaxW)
        // The title is centred using the line height of the possibly shrunk size, so a scaled
        // title stays in the middle of the row.
        c.drawText(title2, 64f, 60f + (titleRowH - L.lineH(tp.textSize)) / 2f + tp.textSize * 0.955f, tp)

        var y = 60f + titleRowH
        val showDistance = L.on(d, style, items, RideReportCardItem.DISTANCE)
        if (showDistance) {
            // The label's baseline offset 32.47 is 34 × 0.955; y then advances by the label's line
            // height.
            y += 56f; c.drawText(RideReportCardText.heroLabel(d.kind, style, d.startDay), 64f, y + 32.47f, paint(34f, 600, onBrandSoft))
            y += L.lineH(34f)
            // 距离数字 + "公里" 超出内容宽时同比缩小(下限 0.5)
            val kmPaint = paint(240f, 900, onBrand, -0.03f, true)
            val unitPaint = paint(64f, 700, onBrandSoft)
            val km = RideReportText.km(d.distanceM)
            val totalW = kmPaint.measureText(km) + 20f + unitPaint.measureText("公里")
            // Number and unit shrink together. For example, totalW 1200 gives s = 952 / 1200 ≈
            // 0.79, while totalW 2500 would give 0.38 and is clamped to 0.5.
            val s = if (totalW > 952f) max(0.5f, 952f / totalW) else 1f
            if (s < 1f) { kmPaint.textSize *= s; unitPaint.textSize *= s }
            val baseY = y + 229.2f
            c.drawText(km, 64f, baseY, kmPaint)
            // The unit's x uses the width measured after scaling plus the scaled 20 px gap, which
            // matches how totalW was summed.
            c.drawText("公里", kmPaint.measureText(km) + 64f + s * 20f, baseY, unitPaint)
            // y advances by the unscaled 240 px line height, so the hero height does not depend on
            // how long the number is.
            y += L.lineH(240f)
        }
        // The "since" chip appears only on ANNUAL cards, and only when RideReportCardText.since
        // returns non-null; startDay / 10000 is integer division.
        if (style == RideReportCardStyle.ANNUAL) RideReportCardText.since(d.earliestDay, d.startDay / 10000)?.let { since ->
            val top = y + 30f
            val sp = paint(28f, 600, onBrand)
            val w = sp.measureText(since) + 48f
            val h = L.lineH(28f) + 16f
            c.drawRoundRect(RectF(64f, top, w + 64f, top + h), h / 2f, h / 2f, chipPaint)
            c.drawText(since, 88f, top + 8f + 26.74f, sp)
            y = top + h
        }
        // DAY reports have no chart. Other kinds get a chart across the content width, with height
        // from L.chartH(kind), 40 px below the last block.
        if (d.kind != RideReportKind.DAY) {
            y += 40f
            // Year-style labelling depends on the kind being YEAR, not on the ANNUAL style, and
            // bar values are shown only when distance is shown.
            drawChart(c, d.bars, d.kind == RideReportKind.YEAR, showDistance,
                RectF(64f, y, 1016f, L.chartH(d.kind) + y),
                onBrand, argb(AppColors.card, 0.55f), argb(AppColors.card, 0.35f), onBrand, onBrandSoft)
        }
    }

    /**
     * Lays tiles out three per row, each column 952 / 3 ≈ 317.3 px wide. Rows are spaced TILE_H +
     * 44 apart. Every column after the first gets a 2 px divider at its left edge and a 36 px text
     * inset.
     */
    private fun drawTiles(c: Canvas, tiles: List<RideReportCardLayout.Tile>, top: Float) {
        val colW = (WF - 2 * 64f) / 3f
        val div = Paint().apply { color = argb(AppColors.line) }
        tiles.chunked(3).forEachIndexed { r, row ->
            val ty = top + r * (L.TILE_H + 44f)
            row.forEachIndexed { col, tile ->
                val x = col * colW + 64f
                val inset = if (col == 0) 0f else 36f
                if (col > 0) c.drawRect(x, ty, 2f + x, ty + L.TILE_H, div)
                var vx = x + inset
                val maxW = colW - inset
                // The key label shrinks down to 55% of its size to fit the column width that
                // remains after the inset.
                val tp = paint(26f, 600, argb(AppColors.sub), 0.06f); fit(tp, tile.key, maxW, minScale = 0.55f)
                c.drawText(tile.key, vx, ty + 24.83f, tp)
                val vp = paint(72f, 700, argb(AppColors.ink), -0.02f, true)
                val up = paint(34f, 600, argb(AppColors.sub))
                // 先量总宽,超出列宽则值与单位同比缩小(下限 0.55),间距随之缩放
                var totalW = 0f
                // The width is summed the same way the parts are drawn: 8 px between parts, plus 8
                // px before each non-empty unit. For example, the parts "3" h and "20" min measure
                // v(3) + 8 + u(h) + 8 + v(20) + 8 + u(min).
                tile.parts.forEachIndexed { i, part ->
                    if (i > 0) totalW += 8f
                    totalW += vp.measureText(part.value)
                    if (part.unit.isNotEmpty()) totalW += up.measureText(part.unit) + 8f
                }
                // The value and unit paints shrink by the same factor, down to 0.55, so their
                // proportions stay the same.
                val s = if (totalW > maxW) max(0.55f, maxW / totalW) else 1f
                if (s < 1f) { vp.textSize *= s; up.textSize *= s }
                // The value baseline sits below the key's line height plus an 8 px gap; 68.76 is
                // 72 × 0.955.
                val baseY = L.lineH(26f) + ty + 8f + 68.76f
                tile.parts.forEachIndexed { i, part ->
                    if (i > 0) vx += s * 8f
                    c.drawText(part.value, vx, baseY, vp)
                    vx += vp.measureText(part.value)
                    if (part.unit.isNotEmpty()) { vx += s * 8f; c.drawText(part.unit, vx, baseY, up); vx += up.measureText(part.unit) }
                }
            }
        }
    }

    /** 点亮的省份:每行 4 格的品牌色淡底栅格,右上角标省份数。 */
    private fun drawProvinces(c: Canvas, provinces: List<String>, top: Float) {
        val titleBaseY = top + 32.47f
        c.drawText("点亮的省份", 64f, titleBaseY, paint(34f, 700, argb(AppColors.ink)))
        val countP = paint(28f, 400, argb(AppColors.sub)).apply { textAlign = Paint.Align.RIGHT }
        // The count is right-aligned to the 1016 content edge, on the same baseline as the title.
        c.drawText("${provinces.size} 省", 1016f, titleBaseY, countP)
        var y = top + L.lineH(34f) + 22f
        val chipW = 226f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(AppColors.brand, 0.1f) }
        // Four cells per row at a 242 px pitch (226 px cell plus 16 px gap); 64 + 3 × 242 + 226 =
        // 1016 fills the content width exactly.
        provinces.chunked(4).forEach { row ->
            row.forEachIndexed { col, prov ->
                val cx = col * 242f + 64f
                val cy = y
                c.drawRoundRect(RectF(cx, cy, cx + chipW, L.CELL_H + cy), 20f, 20f, fill)
                val name = RidePlaceName.cell(prov, true).name
                val tp = paint(38f, 700, argb(AppColors.ink)).apply { textAlign = Paint.Align.CENTER }
                fit(tp, name, chipW, minScale = 0.6f)
                // If fit shrank the name, the baseline moves down by half the line-height
                // difference, so the name stays centred in the cell below its 26 px top padding.
                val tcy = 26f + cy + (L.lineH(38f) - L.lineH(tp.textSize)) / 2f
                c.drawText(name, cx + chipW / 2f, tcy + tp.textSize * 0.955f, tp)
            }
            y += L.CELL_H + 16f
        }
    }

    /** 柱图:年报底部标 `M月`,最大月用主色、其余用次色;开始前的空月画描边占位;
     *  showValues 时年报柱顶标里程。 */
    private fun drawChart(
        c: Canvas, bars: List<RideReportBar>, yearly: Boolean, showValues: Boolean,
        box: RectF,
        barColor: Int, trackColor: Int, restColor: Int, valueColor: Int, hintColor: Int,
    ) {
        // n is at least 1, so an empty bar list never divides the width by zero.
        val n = max(bars.size, 1)
        val slot = box.width() / n
        val barW = slot * 0.6f          // 柱宽占槽位 60%
        val labelH = if (yearly) 40f else 0f
        // The baseline sits above the month-label band (40 px, yearly only) and 2 px clear of it.
        val baseY = box.top + box.height() - labelH - 2f
        val valueH = if (yearly && showValues) 44f else 0f
        // The tallest possible bar leaves room for the value text (yearly with values) plus 4 px,
        // and is never less than 1 px.
        val maxBar = max(baseY - box.top - valueH - 4f, 1f)
        // maxDist is at least 1, so all-zero or empty data never divides by zero.
        val maxDist = max(bars.maxOfOrNull { it.distanceM } ?: 0L, 1L)
        // maxByOrNull returns the first index with the largest distance, so on a tie only that
        // first bar is highlighted; for an empty list the result is null.
        val maxIdx = bars.indices.maxByOrNull { bars[it].distanceM }
        val baseline = box.left to box.right
        val line = Paint().apply { color = restColor }
        c.drawRect(baseline.first, baseY, baseline.second, baseY + 2f, line)
        val hintP = paint(24f, 600, hintColor).apply { textAlign = Paint.Align.CENTER }
        val valueP = paint(26f, 700, valueColor).apply { textAlign = Paint.Align.CENTER }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = restColor }
        bars.forEachIndexed { i, bar ->
            val cx = box.left + i * slot + (slot - barW) / 2f
            // The month label is bar.key % 100, centred under the bar.
            if (yearly) c.drawText("${bar.key % 100}月", barW / 2f + cx, box.bottom - labelH / 2f - L.lineH(24f) / 2f + 22.92f, hintP)
            // A zero-distance bar draws no fill. On yearly charts, a bar with beforeStart set gets
            // a 14 px outline stub instead.
            if (bar.distanceM <= 0L) {
                if (yearly && bar.beforeStart) c.drawRoundRect(RectF(cx + 1f, baseY - 14f, cx + barW - 1f, baseY - 1f), 4f, 4f, stroke)
            } else {
                // Bar height scales linearly with a 6 px minimum. For example, with maxDist 100 km
                // and maxBar 200 px, a 50 km bar is 100 px tall, and a 0.1 km bar is raised to 6
                // px.
                val h = max(bar.distanceM.toFloat() / maxDist * maxBar, 6f)
                // On yearly charts only the maximum bar uses barColor and the rest use trackColor;
                // non-yearly charts use barColor for every bar.
                fill.color = if (yearly && i != maxIdx) trackColor else barColor
                // The corner radius is a quarter of the bar width, capped at 8 px.
                val r = min(barW / 4f, 8f)
                c.drawRoundRect(RectF(cx, baseY - h, cx + barW, baseY), r, r, fill)
                if (yearly && showValues) c.drawText(RideReportText.barValue(bar.distanceM), cx + barW / 2f, baseY - h - 6f - L.lineH(26f) + 24.83f, valueP)
            }
        }
    }

    // ══════════════════════════════ 照片版(PHOTO) ══════════════════════════════

    private fun renderPhoto(
        d: RideReportCardData, items: Set<RideReportCardItem>,
        photo: Bitmap, brandIcon: Bitmap?, nickname: String?,
    ): Bitmap {
        // The photo area height comes from the photo's proportions, and the card height is derived
        // from it.
        val photoH = PhotoCardSpec.photoAreaHeight(photo.width, photo.height)
        val total = PhotoCardSpec.cardHeight(photoH)
        val bmp = Bitmap.createBitmap(1080, total, Bitmap.Config.ARGB_8888)
        bmp.setHasAlpha(false)
        val c = Canvas(bmp)
        // Drawing order matters: shades go over the photo so the white text and icons drawn
        // afterwards stay readable.
        PhotoCardRenderer.drawPhoto(c, photo, photoH)
        PhotoCardRenderer.drawShades(c, photoH)
        drawLeftColumn(c, d, items, nickname)
        drawStrip(c, d, items, photoH.toFloat(), brandIcon)
        return bmp
    }

    /** 左上:日期标题(+昵称) + 图标/值/单位/名称列表。 */
    private fun drawLeftColumn(c: Canvas, d: RideReportCardData, items: Set<RideReportCardItem>, nickname: String?) {
        val shadow = PhotoCardRenderer.black(0.45f)
        var y = 30f
        var h = PhotoCardRenderer.text(21f, 600, PhotoCardRenderer.white(0.92f), 0.1f, shadow)
        // The headline is ellipsized to 1080 − 60 − 2 px. Drawing at y − ascent (ascent is
        // negative) puts the text's top edge at y.
        c.drawText(PhotoCardRenderer.ellipsize(h, ShareNickname.headline(nickname, RideReportCardText.photoDate(d.kind, d.startDay, d.endDay)),
            WF - 2 * 30f - 2f), 32f, y - h.fontMetrics.ascent, h)
        y += h.lh() + 16f
        h = PhotoCardRenderer.text(36f, 700, android.graphics.Color.WHITE, -0.02f, shadow)
        val unit = PhotoCardRenderer.text(19f, 600, android.graphics.Color.WHITE, 0f, shadow)
        val name = PhotoCardRenderer.text(19f, 600, PhotoCardRenderer.white(0.88f), 0f, shadow)
        // The row height is at least 28 px so the 28 px icon always fits; the icon and the text
        // are each centred in the row.
        val rowH = max(28f, h.lh())
        L.photoRows(d, items).forEach { r ->
            drawIcon(c, r.item, 30f, (rowH - 28f) / 2f + y)
            val ty = (rowH - h.lh()) / 2f + y - h.fontMetrics.ascent
            c.drawText(r.value, 70f, ty, h)
            // Value, unit and name follow each other with 6 px gaps, and the name gets an extra 4
            // px.
            var cx = 70f + (h.measureText(r.value) + 6f)
            r.unit?.let { c.drawText(it, cx, ty, unit); cx += unit.measureText(it) + 6f }
            c.drawText(r.name, cx + 4f, ty, name)
            y += rowH + 16f
        }
    }

    /** 线性图标,白色描边 + 深阴影;前四项复用 [PhotoCardRenderer.ICONS]。 */
    private val iconPaths: Map<RideReportCardItem, List<Path>> by lazy {
        // The first four icons reuse PhotoCardRenderer's paths. RIDES and DURATION carry their own
        // path data in a 36-unit grid, and drawIcon completes them with circles. The paths are
        // parsed once, on first use.
        mapOf(
            RideReportCardItem.ASCENT to PhotoCardRenderer.ICONS.getValue(PhotoStat.ASCENT),
            RideReportCardItem.MAX_ALT to PhotoCardRenderer.ICONS.getValue(PhotoStat.MAX_ALT),
            RideReportCardItem.LEAN to PhotoCardRenderer.ICONS.getValue(PhotoStat.LEAN),
            RideReportCardItem.SPEED to PhotoCardRenderer.ICONS.getValue(PhotoStat.MAX_SPEED),
            RideReportCardItem.RIDES to listOf("M7 29 C7 19 29 24 29 11"),
            RideReportCardItem.DURATION to listOf("M18 12 V19 L24 22"),
        ).mapValues { (_, segs) -> segs.map { PathParser.createPathFromPathData(it) } }
    }

    /**
     * Strokes a white icon with a soft dark shadow, with (x, y) as the top-left corner of a 28 px
     * box.
     */
    private fun drawIcon(c: Canvas, item: RideReportCardItem, x: Float, y: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = android.graphics.Color.WHITE; strokeWidth = 2.8f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            setShadowLayer(6f, 0f, 2f, PhotoCardRenderer.black(0.45f))
        }
        // save and restore keep the translate and scale from leaking into later drawing.
        c.save()
        c.translate(x, y)
        // 36 单位的图标画布缩到 28 px
        val s = 28f / 36f
        // The scale is 28 / 36 ≈ 0.778. The canvas scale also thins the 2.8 stroke to about 2.18
        // px on the bitmap.
        c.scale(s, s)
        iconPaths[item]?.forEach { c.drawPath(it, p) }
        // Circles complete the icons: the endpoints of the RIDES curve, the dot on LEAN, and the
        // DURATION clock face around its hands.
        when (item) {
            RideReportCardItem.RIDES -> { c.drawCircle(7f, 29f, 3f, p); c.drawCircle(29f, 11f, 3f, p) }
            RideReportCardItem.LEAN -> c.drawCircle(18f, 28f, 2.2f, p)
            RideReportCardItem.DURATION -> c.drawCircle(18f, 19f, 13f, p)
            else -> {}
        }
        c.restore()
    }

    /** 卡底带:趟数/天数 | 里程统计 + 右侧迷你柱图 + 品牌行。 */
    private fun drawStrip(c: Canvas, d: RideReportCardData, items: Set<RideReportCardItem>, top: Float, brandIcon: Bitmap?) {
        // The strip is a 300 px card-coloured band starting where the photo area ends.
        c.drawRect(0f, top, WF, top + 300, Paint().apply { color = argb(AppColors.card) })
        val inkColor = argb(AppColors.ink); val subColor = argb(AppColors.sub); val brandOrange = argb(AppColors.brand)
        val divPaint = Paint().apply { color = argb(AppColors.line) }
        val statsTop = top + 30f
        // The divider sits 132 px below statsTop, and the brand row starts 12 px under it.
        val divTop = 120f + statsTop + 12f
        val divBottom = divTop + 2f
        val brandTop = 12f + divBottom
        c.drawRect(56f, divTop, WF - 56f, divBottom, divPaint)
        val cy = statsTop + 60f
        val labelP = PhotoCardRenderer.text(22f, 600, subColor, 0.06f)
        var x = 56f
        // 左:按 item 切换趟数 / 天数
        val item = L.stripLeftItem(d.kind)
        val showLeft = L.on(d, RideReportCardStyle.PHOTO, items, item)
        val showDistance = L.on(d, RideReportCardStyle.PHOTO, items, RideReportCardItem.DISTANCE)
        if (showLeft) {
            val isRides = item == RideReportCardItem.RIDES
            val leftValue = (if (isRides) d.rides else d.days).toString()
            val leftUnit = if (isRides) "趟" else "天"
            val labelText = if (isRides) "趟数" else "天数"
            // drawStat's returned x plus 96 (40 + 56) is where the next element starts.
            x = PhotoCardRenderer.drawStat(c, 56f, cy, labelText, listOf(PhotoCardSpec.Part(leftValue, leftUnit)), labelP,
                PhotoCardRenderer.text(62f, 700, inkColor, -0.02f),
                PhotoCardRenderer.text(28f, 600, inkColor), 8f, 0f) + 40f + 56f
        }
        // The vertical divider appears only when both stats are shown.
        if (showLeft && showDistance) {
            c.drawRect(x, cy - 40f, x + 2f, cy + 40f, divPaint)
            x += 42f
        }
        if (showDistance) {
            PhotoCardRenderer.drawStat(c, x, cy, "里程",
                listOf(PhotoCardSpec.Part(RideReportText.km(d.distanceM), "公里")), labelP,
                PhotoCardRenderer.text(62f, 700, brandOrange, -0.02f),
                PhotoCardRenderer.text(28f, 600, brandOrange), 8f, 0f)
        }
        // The 186 px mini chart on the right is drawn as non-yearly, so it has no labels or values
        // and every bar is brand orange.
        if (d.kind != RideReportKind.DAY) drawChart(c, d.bars, yearly = false, showValues = false,
            RectF(WF - 56f - 186f, 2f + statsTop, WF - 56f, statsTop + 118f),
            brandOrange, brandOrange, restColor = argb(AppColors.line), valueColor = inkColor, hintColor = subColor)
        PhotoCardRenderer.drawBrandRow(c, brandTop, brandIcon)
    }

    /**
     * The alpha replaces the colour's own alpha rather than multiplying it, so
     * argb(AppColors.card, 0.16f) is the card colour at exactly 16%.
     */
    private fun argb(c: Color, a: Float = 1f): Int = c.copy(alpha = a).toArgb()

    /** 文字画笔;`tnum` 开等宽数字,避免数字宽度跳动。 */
    private fun paint(size: Float, weight: Int, color: Int, letterSpacing: Float = 0f, tnum: Boolean = false): Paint =
        PhotoCardRenderer.text(size, weight, color, letterSpacing).apply { if (tnum) fontFeatureSettings = "tnum" }

    /**
     * Line height measured from ascent to descent, used to centre text in the photo rows.
     */
    private fun Paint.lh(): Float = fontMetrics.let { it.descent - it.ascent }

    /** 文字超出 [avail] 时按比例缩小字号(不低于 [minScale]),返回所用比例。 */
    private fun fit(p: Paint, text: String, avail: Float, minScale: Float): Float {
        // Shrinks the paint in place. For example, w 500 and avail 400 with minScale 0.7 gives
        // 0.8, while avail 300 gives 0.6, which is clamped to 0.7. Zero-width text returns 1 and
        // leaves the paint untouched.
        val w = p.measureText(text)
        if (w <= avail || w <= 0f) return 1f
        val s = max(minScale, avail / w)
        p.textSize *= s
        return s
    }

}
