/*
 * Builds a shareable ride card as a 1080 px wide bitmap. The photo is cropped to fill the top area
 * and darkened by gradients, then overlaid with the selected stat rows and, optionally, an
 * elevation profile. Below it a bar shows duration, distance, a route outline and a brand row.
 * render fixes the drawing order, so each later layer paints over the earlier ones. Text paints
 * all come from text(), which shares the shadow settings. encodeJpeg compresses the card and
 * passes the bytes through PhotoCodec's segment stripping.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.PathParser
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.ui.theme.AppColors
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoCardRenderer {

    /**
     * The alpha fraction is scaled to 0..255 and rounded; for example 0.45 gives 114.75, which
     * becomes 115.
     */
    internal fun black(a: Float) = Color.argb((a * 255).roundToInt(), 0, 0, 0)
    internal fun white(a: Float) = Color.argb((a * 255).roundToInt(), 255, 255, 255)

    /**
     * From API 28 the exact weight is honoured. Below that, weights of 600 and above become bold
     * and all others regular, so 500 and 400 render the same.
     */
    internal fun typeface(weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.DEFAULT, weight, false)
        else
            when { weight >= 600 -> Typeface.DEFAULT_BOLD; else -> Typeface.DEFAULT }

    /**
     * em sets letterSpacing in ems. A non-null shadow colour adds a 6 px blur offset 2 px
     * downward.
     */
    internal fun text(px: Float, weight: Int, color: Int, em: Float = 0f, shadow: Int? = null): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            textSize = px
            typeface = this@PhotoCardRenderer.typeface(weight)
            this.color = color
            letterSpacing = em
            if (shadow != null) setShadowLayer(6f, 0f, 2f, shadow)
        }

    /**
     * Line height is descent minus the negative ascent, with no leading. Callers use it to centre
     * text blocks vertically.
     */
    internal fun Paint.lineH(): Float = fontMetrics.run { descent - ascent }

    /**
     * SVG path data on a 36-unit grid, which drawIcon scales down. PROFILE has no entry, so
     * drawIcon draws no paths for it.
     */
    internal val ICONS: Map<PhotoStat, List<String>> = mapOf(
        PhotoStat.ASCENT to listOf("M3 30 L13 14 L19 22 L25 10 L33 30 Z"),
        PhotoStat.MAX_ALT to listOf("M18 31 V6", "M18 6 L28 10 L18 14", "M6 31 H30"),
        PhotoStat.AVG_HR to listOf(
            "M18 30 C10 24 4 19 4 12.5 A7 7 0 0 1 18 9 A7 7 0 0 1 32 12.5 C32 19 26 24 18 30 Z",
            "M8 17 H13 L15 13 L19 21 L21 17 H28",
        ),
        PhotoStat.LEAN to listOf("M5 28 A15 15 0 0 1 31 28", "M18 28 L11 12"),
        PhotoStat.MAX_SPEED to listOf("M4 18 H24", "M18 10 L28 18 L18 26", "M4 11 H12", "M4 25 H12"),
    )

    /**
     * Parsed once, on first use, so later cards reuse the same Path objects.
     */
    private val iconPaths: Map<PhotoStat, List<Path>> by lazy {
        ICONS.mapValues { (_, ds) -> ds.map { PathParser.createPathFromPathData(it) } }
    }

    /**
     * Requested stats that PhotoCardSpec.availableStats does not list for this data are dropped by
     * the intersection. The card height is derived from the photo area height, so every section
     * below is placed relative to photoH.
     */
    fun render(
        d: PhotoCardData,
        selected: Set<PhotoStat>,
        photo: Bitmap,
        brandIcon: Bitmap?,
        nickname: String? = null,
    ): Bitmap {
        val photoH = PhotoCardSpec.photoAreaHeight(photo.width, photo.height)
        val card = Bitmap.createBitmap(1080, PhotoCardSpec.cardHeight(photoH), Bitmap.Config.ARGB_8888)
        // Marks the bitmap opaque, matching the JPEG output, which carries no alpha.
        card.setHasAlpha(false)
        val c = Canvas(card)
        val sel = selected.intersect(PhotoCardSpec.availableStats(d).toSet())

        drawPhoto(c, photo, photoH)
        drawShades(c, photoH)
        drawLeftColumn(c, d, sel, nickname)
        // The profile is drawn only when it is both selected and present in the data.
        if (PhotoStat.PROFILE in sel) d.profile?.let { drawProfile(c, it, photoH) }
        drawBar(c, d, photoH, brandIcon)
        return card
    }

    fun encodeJpeg(card: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        card.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // A null result from the stripping step means the raw JPEG bytes are returned unchanged.
        return finishJpeg(out.toByteArray())
    }

    internal fun finishJpeg(raw: ByteArray): ByteArray = PhotoCodec.stripMetadataSegments(raw) ?: raw

    internal fun drawPhoto(c: Canvas, photo: Bitmap, areaH: Int) {
        // coverSrc's four values serve as the source rectangle's left, top, right and bottom. That
        // region is scaled onto the full 1080 px width of the photo area, and the filter flag
        // smooths the scaling.
        val (l, t, cr, b) = PhotoCardSpec.coverSrc(photo.width, photo.height, 1080, areaH)
        c.drawBitmap(
            photo, Rect(l, t, cr, b), Rect(0, 0, 1080, areaH),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }

    /**
     * The horizontal gradient goes from 0.44 alpha black at x=0 to 0.14 at 24% (about x=259) and
     * is clear from 40% (x=432). CLAMP keeps the rest of the width transparent, so text on the
     * left stays readable.
     */
    internal fun drawShades(c: Canvas, areaH: Int) {
        val paint = Paint()
        paint.shader = LinearGradient(
            0f, 0f, 1080f, 0f,
            intArrayOf(black(0.44f), black(0.14f), black(0.0f)),
            floatArrayOf(0f, 0.24f, 0.4f),
            Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, 1080f, areaH.toFloat(), paint)
        // A second ramp over the bottom 200 px darkens from clear to 0.32 alpha at the photo's
        // lower edge, under the profile and its range label.
        val vfrom = areaH - 200f
        val verticalPaint = Paint()
        verticalPaint.shader = LinearGradient(
            0f, vfrom, 0f, areaH.toFloat(), black(0f), black(0.32f), Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, vfrom, 1080f, areaH.toFloat(), verticalPaint)
    }

    /**
     * Draws a headline, then one row per selected stat in a fixed order, stacked downward from the
     * top-left padding.
     */
    private fun drawLeftColumn(c: Canvas, d: PhotoCardData, sel: Set<PhotoStat>, nickname: String?) {
        val pad = 30f
        val shade = black(0.45f)
        val head = text(21f, 600, white(0.92f), em = 0.10f, shadow = shade)
        // Drawing at baseline pad minus ascent puts the text's top at 30 px. The headline is
        // shortened to fit the 1020 px between the side paddings.
        c.drawText(
            ellipsize(
                head, ShareNickname.headline(nickname, PhotoCardSpec.dateText(d.startMs)),
                1080 - 2 * pad,
            ),
            pad,
            pad - head.fontMetrics.ascent,
            head,
        )

        // The first row starts 16 px below the headline's line height plus the 30 px top padding.
        var y = head.lineH() + 16f + pad
        val numPaint = text(36f, 700, Color.WHITE, em = -0.02f, shadow = shade)
        val unitPaint = text(19f, 600, Color.WHITE, shadow = shade)
        val labelPaint = text(19f, 600, white(0.88f), shadow = shade)
        // Rows are at least 28 px tall so the 28 px icon always fits.
        val rowH = maxOf(28f, numPaint.lineH())

        for (stat in listOf(PhotoStat.ASCENT, PhotoStat.MAX_ALT, PhotoStat.AVG_HR, PhotoStat.LEAN, PhotoStat.MAX_SPEED)) {
            if (stat !in sel) continue
            // A stat whose values are missing is skipped before y advances, so it leaves no gap.
            val (num, unit, label) = rowTexts(d, stat) ?: continue
            drawIcon(c, stat, pad, y + (rowH - 28f) / 2f)
            // Centres the number's line box within the row, as the icon offset above does for its
            // 28 px box.
            val baseY = y + (rowH - numPaint.lineH()) / 2f - numPaint.fontMetrics.ascent
            c.drawText(num, 70f, baseY, numPaint)
            // Numbers start at x=70. Units follow 6 px after the number. The label sits a further
            // 4 px on, so without a unit the gap after the number is 10 px.
            var ux = 70f + (numPaint.measureText(num) + 6f)
            if (unit.isNotEmpty()) {
                c.drawText(unit, ux, baseY, unitPaint)
                ux += unitPaint.measureText(unit) + 6f
            }
            c.drawText(label, ux + 4f, baseY, labelPaint)
            y += rowH + 16f
        }
    }

    /**
     * Returns number, unit and label, or null when the needed value is absent. LEAN needs both
     * sides. PROFILE is always null because it is drawn as a chart, not a row.
     */
    internal fun rowTexts(d: PhotoCardData, stat: PhotoStat): Triple<String, String, String>? = when (stat) {
        PhotoStat.ASCENT -> d.ascentM?.let { Triple(PhotoCardSpec.thousands(it), "米", "累计爬升") }
        PhotoStat.MAX_ALT -> d.maxAltM?.let { Triple(PhotoCardSpec.thousands(it), "米", "最高海拔") }
        PhotoStat.AVG_HR -> d.avgBpm?.let { Triple(it.toString(), "次/分", "平均心率") }
        PhotoStat.LEAN -> if (d.leanLeftDeg != null && d.leanRightDeg != null)
            Triple("${d.leanLeftDeg}°/${d.leanRightDeg}°", "", "最大倾角 左/右") else null
        PhotoStat.MAX_SPEED -> d.maxSpeedKmh?.let { Triple(it.toString(), "km/h", "最高速") }
        PhotoStat.PROFILE -> null
    }

    private fun drawIcon(c: Canvas, stat: PhotoStat, x: Float, y: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 2.8f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            setShadowLayer(6f, 0f, 2f, black(0.45f))
        }
        // save and restore keep this translate and scale from leaking into later drawing.
        c.save()
        c.translate(x, y)
        // Icon paths use a 36-unit grid, drawn 28 px wide.
        c.scale(28f / 36f, 28f / 36f)
        // The circle's centre (18, 28) is in grid units because it is drawn under the same scale.
        for (p in iconPaths[stat].orEmpty()) c.drawPath(p, paint)
        if (stat == PhotoStat.LEAN) c.drawCircle(18f, 28f, 2.2f, paint)
        c.restore()
    }

    /**
     * The chart fills a band near the bottom of the photo area. The lowest altitude maps to
     * areaH-10 and the highest to areaH-160; a flat profile is drawn at areaH-85. x is distance
     * over total times 1080, so with total 40000 a sample at 20000 lands at x=540.
     */
    private fun drawProfile(c: Canvas, e: ElevationProfile, areaH: Int) {
        val width = 1080f
        val top = areaH - 170f
        val height = 150f
        // The floor of 1 avoids dividing by zero when the total distance is zero.
        val total = e.totalM.coerceAtLeast(1.0)
        val range = e.maxM - e.minM

        fun px(d: Double) = (d / total * width).toFloat()
        fun py(alt: Double) =
            if (range <= 0) top + 85f else (top + 160f - (alt - e.minM) / range * height).toFloat()

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = white(0.26f)
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = white(0.9f)
            strokeWidth = 3f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Each run is drawn separately, so gaps between runs are not bridged. Runs with fewer than
        // two samples are skipped.
        for (run in e.runs) {
            if (run.size < 2) continue
            val linePath = Path().apply {
                run.forEachIndexed { i, s ->
                    if (i == 0) moveTo(px(s.dist), py(s.alt)) else lineTo(px(s.dist), py(s.alt))
                }
            }
            // The fill copies the line and closes it down to the photo's bottom edge, under that
            // run only.
            val area = Path(linePath).apply {
                lineTo(px(run.last().dist), areaH.toFloat())
                lineTo(px(run.first().dist), areaH.toFloat())
                close()
            }
            // The fill goes first so the stroke stays on top.
            c.drawPath(area, fill)
            c.drawPath(linePath, line)
        }

        val rangePaint = text(
            19f, 600, Color.WHITE,
            em = 0.04f, shadow = black(0.5f),
        ).apply { textAlign = Paint.Align.RIGHT }
        // Right-aligned at x=1050, with the baseline set so the descent ends 14 px above the
        // photo's bottom edge.
        c.drawText(
            PhotoCardSpec.altitudeRangeText(e.minM.roundToInt(), e.maxM.roundToInt()),
            1050f,
            areaH - 14f - rangePaint.fontMetrics.descent,
            rangePaint,
        )
    }

    /**
     * Paints a 300 px band under the photo. With areaH 1000, the top row spans 1030–1150, a 2 px
     * divider sits at 1162, and the brand row starts at 1176.
     */
    private fun drawBar(c: Canvas, d: PhotoCardData, areaH: Int, brandIcon: Bitmap?) {
        val y0 = areaH.toFloat()
        val p = Paint().apply { color = AppColors.card.toArgb() }
        c.drawRect(0f, y0, 1080f, y0 + 300, p)

        val ink = AppColors.ink.toArgb()
        val sub = AppColors.sub.toArgb()
        val brand = AppColors.brand.toArgb()
        val line = AppColors.line.toArgb()
        val pad = 56f

        val topRowTop = y0 + 30f
        val topRowBottom = topRowTop + 120f
        val lineY = topRowBottom + 12f
        val rowBottomY = lineY + 2f

        c.drawRect(pad, lineY, 1080f - pad, rowBottomY, Paint().apply { color = line })

        val statLabel = text(22f, 600, sub, em = 0.06f)
        val statNum = text(62f, 700, ink)
        val statUnit = text(28f, 600, ink)

        val durationParts = PhotoCardSpec.durationParts(d.durationS)
        val statMidY = topRowTop + 60f
        val durationW = drawStat(
            c, pad, statMidY,
            "时长", durationParts, statLabel, statNum, statUnit,
            6f, 10f,
        )
        // The vertical divider sits 40 px after the duration block's width. The distance stat
        // starts 42 px after the divider, leaving a 40 px gap past its 2 px width.
        val mainLineX = durationW + 40f + pad
        c.drawRect(
            mainLineX, statMidY - 40f,
            mainLineX + 2f,
            statMidY + 40f,
            Paint().apply { color = line },
        )
        val accent = text(62f, 700, brand)
        val accentU = text(28f, 600, brand)
        val distX = mainLineX + 42f
        drawStat(
            c, distX, statMidY,
            "里程", listOf(PhotoCardSpec.Part(PhotoCardSpec.distanceKmText(d.distanceM), "公里")),
            statLabel, accent, accentU, 8f, 0f,
        )

        // The outline box spans x 838..1024 and the top row's height, 186 × 120 px.
        drawOutline(c, d, RectF(838f, topRowTop, 1024f, topRowBottom))

        drawBrandRow(c, rowBottomY + 12f, brandIcon)
    }

    /**
     * Everything is centred on mid, 46 px below lowerTop. The optional icon is a 68 px square from
     * x=56, clipped to 16 px rounded corners. The QR grid spans lowerTop to lowerTop+92, so it is
     * centred on mid too.
     */
    internal fun drawBrandRow(c: Canvas, lowerTop: Float, brandIcon: Bitmap?) {
        val ink = AppColors.ink.toArgb()
        val sub = AppColors.sub.toArgb()
        val brand = AppColors.brand.toArgb()
        val pad = 56f
        val mid = lowerTop + 46f
        if (brandIcon != null) {
            val iconRect = RectF(pad, mid - 34f, 124f, 34f + mid)
            c.save()
            c.clipPath(Path().apply { addRoundRect(iconRect, 16f, 16f, Path.Direction.CW) })
            c.drawBitmap(brandIcon, null, iconRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            c.restore()
        }

        val nameX = 144f
        val brandName = text(32f, 700, ink, em = 0.02f)
        val slogan = text(21f, 500, sub)
        val nameBlockH = brandName.lineH() + 6f + slogan.lineH()
        // The two text lines plus their 6 px gap are centred as one block on mid.
        val nameTop = mid - nameBlockH / 2f
        c.drawText("行迹 TrailNote", nameX, nameTop - brandName.fontMetrics.ascent, brandName)
        c.drawText(
            "跑你想跑的路,复刻别人跑过的好路", nameX,
            nameTop + brandName.lineH() + 6f - slogan.fontMetrics.ascent, slogan,
        )

        drawQr(c, 932f, lowerTop, 92f, ink)

        // The text is right-aligned at 918, 14 px left of the grid's left edge at 932.
        val textRight = 918f
        val promptP = text(20f, 600, sub).apply { textAlign = Paint.Align.RIGHT }
        val urlP = text(20f, 600, brand, em = 0.04f)
            .apply { textAlign = Paint.Align.RIGHT }
        val txtTop = mid - (promptP.lineH() + 6f + urlP.lineH()) / 2f
        c.drawText("扫码打开官网", textRight, txtTop - promptP.fontMetrics.ascent, promptP)
        c.drawText(
            "trailnote.example", textRight,
            txtTop + promptP.lineH() + 6f - urlP.fontMetrics.ascent, urlP,
        )
    }

    /**
     * Draws a label above one or more value/unit pairs, centred as a block on midY. Returns the
     * wider of the value run and the label; drawBar uses it to place the divider.
     */
    internal fun drawStat(
        c: Canvas, x: Float, midY: Float, labelText: String, parts: List<PhotoCardSpec.Part>,
        label: Paint, num: Paint, unit: Paint, numUnitGap: Float, partGap: Float,
    ): Float {
        val top = midY - (label.lineH() + 6f + num.lineH()) / 2f
        c.drawText(labelText, x, top - label.fontMetrics.ascent, label)
        val valueBase = top + label.lineH() + 6f - num.fontMetrics.ascent
        var cursor = x
        parts.forEachIndexed { i, part ->
            if (i > 0) cursor += partGap
            c.drawText(part.value, cursor, valueBase, num)
            cursor += num.measureText(part.value) + numUnitGap
            c.drawText(part.unit, cursor, valueBase, unit)
            cursor += unit.measureText(part.unit)
        }
        return maxOf(cursor - x, label.measureText(labelText))
    }

    /**
     * Each module PhotoCardSpec.qrDark marks is filled with the rectangle qrCell returns, read as
     * left, top, right, bottom. Anti-aliasing is off to keep module edges hard.
     */
    internal fun drawQr(c: Canvas, left: Float, top: Float, size: Float, color: Int) {
        val paint = Paint().apply { this.color = color; isAntiAlias = false }
        // 25 x 25 module grid
        for (row in 0 until 25) for (col in 0 until 25) {
            if (!PhotoCardSpec.qrDark(row, col)) continue
            val g = PhotoCardSpec.qrCell(left, top, size, row, col)
            c.drawRect(g[0].toFloat(), g[1].toFloat(), g[2].toFloat(), g[3].toFloat(), paint)
        }
    }

    private fun drawOutline(c: Canvas, d: PhotoCardData, box: RectF) {
        // Needs at least two parsed points. The lat/lon bounds are then fitted uniformly into the
        // box.
        val pts = parse(d.shapePolyline)
        if (pts.size < 2) return
        val mLat = pts.minOf { it.lat }
        val mLat2 = pts.maxOf { it.lat }
        // Longitudes are scaled by the cosine of the mid latitude to keep the shape's proportions.
        val c0 = max(0.1, cos(((mLat + mLat2) / 2) * PI / 180))
        val mLon = pts.minOf { it.lon * c0 }
        val mLon2 = pts.maxOf { it.lon * c0 }
        val spanX = mLon2 - mLon
        val spanY = mLat2 - mLat
        // All points coincide, so there is no shape to scale.
        if (max(spanX, spanY) < 1e-9) return
        // For the 186 × 120 box: 120 / 1.8666667 × 0.09 ≈ 5.79, which is raised to the minimum of
        // 8 and then times 1.8666667 gives about 14.93 px.
        val pad = minOf(18f, maxOf(8f, minOf(box.width(), box.height()) / 1.8666667f * 0.09f)) * 1.8666667f
        val w = box.width() - 2 * pad
        val h = box.height() - 2 * pad
        // An axis with zero span yields MAX_VALUE, so the other axis alone sets the scale. Taking
        // the minimum keeps the aspect ratio.
        val scale = min(if (spanX > 0) w / spanX else Double.MAX_VALUE, if (spanY > 0) h / spanY else Double.MAX_VALUE)
        // Spare space on the looser axis is split evenly, centring the shape.
        val left = box.left + pad + (w - spanX * scale) / 2
        val top = box.top + pad + (h - spanY * scale) / 2

        fun px(p: Endpoints.Pt) = (left + (p.lon * c0 - mLon) * scale).toFloat()
        // Latitude is measured down from the maximum because canvas y grows downward.
        fun py(p: Endpoints.Pt) = (top + (mLat2 - p.lat) * scale).toFloat()

        val path = Path()
        pts.forEachIndexed { i, p -> if (i == 0) path.moveTo(px(p), py(p)) else path.lineTo(px(p), py(p)) }
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = AppColors.brand.toArgb()
            strokeWidth = 5.6f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        })
        val sx = px(pts.first()); val sy = py(pts.first())
        val ex = px(pts.last()); val ey = py(pts.last())
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.card.toArgb() }
        // When both pins are wanted and the route is a closed loop, a single combined marker is
        // drawn at the start. Returning here skips the separate start and end pins.
        if (d.startPin && d.endPin && Endpoints.isClosedLoop(pts.first(), pts.last(), pts)) {
            c.drawCircle(sx, sy, 14.375f, ink)
            c.drawCircle(sx, sy, 10.233334f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.pointEnd.toArgb() })
            c.drawCircle(sx, sy, 6.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.brand.toArgb() })
            return
        }
        if (d.startPin) {
            // Each pin is a card-coloured disc behind a smaller coloured dot, so it stands out on
            // the route stroke.
            c.drawCircle(sx, sy, 10.641666f, ink)
            c.drawCircle(sx, sy, 6.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.brand.toArgb() })
        }
        if (d.endPin) {
            c.drawCircle(ex, ey, 10.641666f, ink)
            c.drawCircle(ex, ey, 6.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.pointEnd.toArgb() })
            c.drawCircle(ex, ey, 5.5666666f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 1.8666667f; color = AppColors.pointEndEdge.toArgb()
            })
        }
    }

    /**
     * Removes one code point at a time from the end until the text plus an ellipsis fits, so
     * surrogate pairs are never split. If nothing fits, only the ellipsis is returned.
     */
    internal fun ellipsize(p: Paint, text: String, avail: Float): String {
        if (p.measureText(text) <= avail) return text
        var s = text
        while (s.isNotEmpty()) {
            s = s.substring(0, s.offsetByCodePoints(s.length, -1))
            if (p.measureText(s + "…") <= avail) return s + "…"
        }
        return "…"
    }

    /**
     * Parses "lng,lat" entries separated by semicolons. Pt takes latitude first, the reverse of
     * the text order. Entries without exactly two numeric fields are dropped, so an empty string
     * yields an empty list.
     */
    internal fun parse(s: String): List<Endpoints.Pt> =
        s.split(";").mapNotNull { entry ->
            val parts = entry.split(",")
            val lng = parts.getOrNull(0)?.toDoubleOrNull()
            val lat = parts.getOrNull(1)?.toDoubleOrNull()
            if (parts.size == 2 && lng != null && lat != null) Endpoints.Pt(lat, lng) else null
        }
}
