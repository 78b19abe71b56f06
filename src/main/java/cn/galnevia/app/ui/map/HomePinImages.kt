package cn.galnevia.app.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.LruCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

/** Margin (dp) padded around each pin's content on every side of its bitmap. */
private const val BLEED = 8f

/**
 * Draws the home-map pins ([HomePinArt]) to ARGB bitmaps, cached in a bounded LRU.
 *
 * Sizes are measured in dp and scaled by the density when drawn. [anchor] returns
 * the fraction of the bitmap that should sit on the pin's coordinate, so the
 * bubble and cluster **tail tip** (not the body centre) marks the point.
 */
object HomePinImages {
    private val shadow: Int
        get() = AppColors.ink.copy(alpha = 0.22f).toArgb()

    // Bounded LRU (24 MiB by bitmap byte count). Keys pair the value-equal art
    // objects the caller builds with the draw density.
    private val cache = object : LruCache<Pair<HomePinArt, Float>, Bitmap>(24 * 1024 * 1024) {
        // Byte-counted sizing makes the 24 MiB bound a pixel-memory bound. The key includes density,
        // so a call with another density draws its own bitmap.
        override fun sizeOf(key: Pair<HomePinArt, Float>, value: Bitmap) = value.byteCount
    }

    /** The composed bitmap for [art] at [density] (cached per art and density). */
    fun bitmap(art: HomePinArt, density: Float): Bitmap =
        cache[art to density] ?: draw(art, density).also { cache.put(art to density, it) }

    private fun paint(sizeDp: Float, density: Float, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sizeDp * density
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Measured in px, converted to dp, rounded up, plus 2dp slack. Example: 100.3px at density 2
     * gives 50.15, ceiled to 51, so 53dp.
     */
    private fun textW(s: String, sizeDp: Float, density: Float, bold: Boolean): Float =
        ceil(paint(sizeDp, density, bold).measureText(s) / density).toFloat() + 2f

    /** Count-badge width derived from the digit count at 13sp bold, at least 28dp. */
    private fun badgeW(count: Int, density: Float): Float =
        maxOf(HomePinArt.CLUSTER_BADGE, textW(count.toString(), 13f, density, true) + 12f)

    /** Content size (dp) before the canvas pads it by [BLEED]. Text widths use the
     *  same paint metrics `draw` renders with. */
    fun measuredSize(art: HomePinArt, density: Float): Pair<Float, Float> = when (art) {
        is HomePinArt.Bubble ->
            // Width follows the text, capped at 176dp; longer text is ellipsized in draw().
            minOf(
                maxOf(
                    textW(art.name, HomePinArt.NAME_SP, density, true),
                    textW(art.sub, HomePinArt.SUB_SP, density, false),
                ) + 47f + HomePinArt.BUBBLE_PAD_R,  // thumb + gap before the text, right padding after it
                HomePinArt.BUBBLE_MAX_W,
            ) to HomePinArt.BUBBLE_TOTAL_H
        HomePinArt.Dot -> HomePinArt.DOT_HIT to HomePinArt.DOT_HIT
        is HomePinArt.Cluster ->
            (badgeW(art.count, density) + 5f + 8f + textW(art.name, 14f, density, true) + 14f) to 44f
        is HomePinArt.Poi -> (textW(art.name, 11f, density, true) + 18f + 12f) to HomePinArt.POI_H
    }

    /**
     * The anchor (fraction of the bitmap) that places this pin's tip on its
     * coordinate: bubble → tail tip, cluster → tail tip, dot → centre,
     * poi → the round dot's centre. [density] is the draw metric — pass the
     * same value passed to [bitmap], or the tip drifts.
     */
    fun anchor(art: HomePinArt, density: Float): Pair<Float, Float> {
        val (w, h) = measuredSize(art, density)
        // Canvas size in dp includes BLEED on both sides, so anchors are fractions of the padded
        // bitmap.
        val cw = w + BLEED * 2
        val ch = h + BLEED * 2
        // The bubble tip sits 52dp down (46dp body plus 6dp tail), which is the full content
        // height. Example: w=100, tail=0.5 gives x=(8+50)/116=0.5 and y=60/68≈0.88.
        return when (art) {
            is HomePinArt.Bubble -> (BLEED + w * art.tail) / cw to (BLEED + h) / ch
            is HomePinArt.Cluster -> 0.5f to (BLEED + h) / ch
            // The dot content is square, so its centre is the bitmap centre.
            HomePinArt.Dot -> 0.5f to 0.5f
            is HomePinArt.Poi -> 15f / cw to 0.5f
        }
    }

    private fun draw(art: HomePinArt, d: Float): Bitmap {
        val (dpW, dpH) = measuredSize(art, d)
        val bleed = BLEED * d
        // Rounded to whole pixels, while anchor() uses unrounded dp, so they can differ by under a
        // pixel.
        val w = (dpW * d + 2 * bleed).roundToInt()
        val h = (dpH * d + 2 * bleed).roundToInt()
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        // Drawing starts at the content origin, and shadows spill into the bleed instead of being
        // clipped.
        val c = Canvas(bmp).apply { translate(bleed, bleed) }
        when (art) {
            is HomePinArt.Bubble -> drawBubble(c, art, dpW * d, d)
            HomePinArt.Dot -> drawDot(c, dpW * d, d)
            is HomePinArt.Cluster -> drawCluster(c, art, dpW * d, d)
            is HomePinArt.Poi -> drawPoi(c, art, dpW * d, dpH * d, d)
        }
        return bmp
    }

    /** Rounded body + tail drawn together as one path so it can never seam. */
    private fun bodyWithTail(w: Float, bodyH: Float, r: Float, d: Float, tail: Float = 0.5f): Path {
        val p = Path()
        p.addRoundRect(RectF(0f, 0f, w, bodyH), r, r, Path.Direction.CW)
        // Tail 12dp wide × 6dp below the body; starting 1px inside the body avoids a seam.
        val cx = w * tail
        val half = 12f * d / 2f
        // Here 1f is one pixel, not one dp.
        p.moveTo(cx - half, bodyH - 1f)
        p.lineTo(cx, bodyH + 6f * d)
        p.lineTo(cx + half, bodyH - 1f)
        p.close()
        return p
    }

    private fun fillPaint(color: Color, d: Float, shadowed: Boolean = true) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.toArgb()
            if (shadowed) setShadowLayer(4f * d, 0f, 2f * d, shadow)
        }

    /** Truncate [s] with a trailing ellipsis so it fits [maxW] px at [paint] metrics.
     *  Assumes LTR labels. */
    private fun ellipsize(s: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(s) <= maxW) return s
        var i = s.length
        // Drops one char at a time. If not even one char fits, the result is just "…".
        while (i > 0 && paint.measureText(s.substring(0, i) + "…") > maxW) i--
        return s.substring(0, i) + "…"
    }

    private fun drawBubble(c: Canvas, a: HomePinArt.Bubble, w: Float, d: Float) {
        val h = HomePinArt.BUBBLE_BODY_H * d  // bubble body height
        val r = 13f * d  // body corner radius
        val path = bodyWithTail(w, h, r, d, a.tail)
        c.drawPath(path, fillPaint(if (a.selected) AppColors.brand else AppColors.card, d))

        // thumb (36dp square inset 4dp) — gradient preview with the route line
        val thumb = RectF(4f * d, 4f * d, 40f * d, h - 4f * d)
        drawThumb(c, a.thumb, thumb, d)

        val tx = thumb.right + HomePinArt.BUBBLE_TEXT_GAP * d
        // 40dp thumb edge + 7dp gap + 10dp right padding matches the 47+10 reserved in
        // measuredSize.
        val maxTextW = w - tx - HomePinArt.BUBBLE_PAD_R * d
        val title = paint(HomePinArt.NAME_SP, d, true).apply { color = (if (a.selected) AppColors.card else AppColors.ink).toArgb() }
        val sub = paint(HomePinArt.SUB_SP, d, false).apply { color = (if (a.selected) AppColors.card else AppColors.sub).toArgb() }
        c.drawText(ellipsize(a.name, title, maxTextW), tx, h / 2 - 2f * d, title)
        c.drawText(ellipsize(a.sub, sub, maxTextW), tx, h / 2 + 13f * d, sub)
        // The tail is already part of the path above (single-pass pin).
    }

    private fun drawDot(c: Canvas, w: Float, d: Float) {
        val cx = w / 2f
        val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AppColors.card.toArgb()
            setShadowLayer(2f * d, 0f, 1f * d, shadow)
        }
        c.drawCircle(cx, cx, 7f * d, white)
        val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.brand.toArgb() }
        c.drawCircle(cx, cx, 5f * d, brand)
    }

    private fun drawCluster(c: Canvas, a: HomePinArt.Cluster, w: Float, d: Float) {
        val h = HomePinArt.CLUSTER_H * d  // cluster body height
        val r = h / 2
        // A radius of half the height gives fully round ends. The default centred tail matches the
        // 0.5 anchor.
        c.drawPath(bodyWithTail(w, h, r, d), fillPaint(if (a.top) AppColors.brand else AppColors.card, d))

        // count badge pill (min 28dp, grows with digit count — see badgeW)
        val bw = badgeW(a.count, d) * d
        val bh = HomePinArt.CLUSTER_BADGE * d
        // Vertically centred: (38-28)/2 = 5dp above and below.
        val badge = RectF(5f * d, (h - bh) / 2, 5f * d + bw, (h - bh) / 2 + bh)
        c.drawRoundRect(badge, bh / 2, bh / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = (if (a.top) AppColors.card else AppColors.brand.copy(alpha = 0.12f)).toArgb()
        })
        val ct = paint(13f, d, true).apply { color = AppColors.brand.toArgb(); textAlign = Paint.Align.CENTER }
        c.drawText(a.count.toString(), badge.centerX(), h / 2 + 4.5f * d, ct)

        val lab = paint(14f, d, true).apply { color = (if (a.top) AppColors.card else AppColors.ink).toArgb() }
        c.drawText(a.name, badge.right + 8f * d, h / 2 + 5f * d, lab)
    }

    private fun drawPoi(c: Canvas, a: HomePinArt.Poi, w: Float, h: Float, d: Float) {
        val leftPad = 18f * d  // pill starts at x18
        // Dot centre x7 plus the 8dp bleed gives the 15f in anchor(). Keep both in step.
        val cx = 7f * d        // circle right edge at x14 → centre 7
        val cy = h / 2
        // brand ring dot with a white core
        c.drawCircle(cx, cy, 7f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AppColors.brand.toArgb()
            setShadowLayer(3f * d, 0f, 1f * d, shadow)
        })
        c.drawCircle(cx, cy, 4.5f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.card.toArgb() })

        val pill = RectF(leftPad, 0f, w, h)
        c.drawRoundRect(pill, 6f * d, 6f * d, fillPaint(AppColors.card, d))
        val txt = paint(11f, d, true).apply { color = AppColors.ink.toArgb() }
        c.drawText(a.name, leftPad + 6f * d, cy + 4f * d, txt)
    }

    private fun drawThumb(c: Canvas, polyline: String, r: RectF, d: Float) {
        val corner = 9f * d
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                r.left, r.top, r.right, r.bottom,
                AppColors.thumbGradientStart.toArgb(), AppColors.thumbGradientEnd.toArgb(),
                Shader.TileMode.CLAMP,
            )
        }
        c.drawRoundRect(r, corner, corner, fill)
        val pts = Endpoints.parseLonLat(polyline)
        // With fewer than two points only the gradient is drawn.
        if (pts.size < 2) return
        // Equirectangular lon scale at the mid latitude, then fit the bounds
        // into the padded thumb.
        val yMin = pts.minOf { it.lat }; val yMax = pts.maxOf { it.lat }
        val midLat = (yMin + yMax) / 2
        // The floor of 0.1 keeps near-polar routes from collapsing to zero width.
        val kx = max(0.1, cos(midLat * Math.PI / 180))
        val xMin = pts.minOf { it.lon * kx }; val xMax = pts.maxOf { it.lon * kx }
        val side = minOf(r.width(), r.height())
        // For the 36dp thumb, side*0.09 is 3.24dp, so pad clamps up to 8dp and dotR up to 3dp.
        val pad = minOf(18f * d, maxOf(8f * d, side * 0.09f))
        val dotR = maxOf(3f * d, minOf(side * 0.03f, 6f * d))
        val dotHalo = 1f * d + dotR * 0.35f  // white halo around the endpoint dots
        val w = xMax - xMin; val h = yMax - yMin
        // The smaller factor fits both axes and keeps the aspect ratio. A zero-extent axis defers
        // to the other.
        val scale = minOf(
            if (w > 0) (r.width() - 2 * pad) / w else Double.MAX_VALUE,
            if (h > 0) (r.height() - 2 * pad) / h else Double.MAX_VALUE,
        )
        // Every point identical: nothing to scale, so no line or dots.
        if (scale == Double.MAX_VALUE) return
        // Centre the scaled route inside the padded thumb.
        val left = r.left + pad + (r.width() - 2 * pad - w * scale) / 2
        val top = r.top + pad + (r.height() - 2 * pad - h * scale) / 2

        fun x(p: Endpoints.Pt) = (left + (p.lon * kx - xMin) * scale).toFloat()
        // Latitude grows north but canvas y grows down, so y is measured from yMax.
        fun y(p: Endpoints.Pt) = (top + (yMax - p.lat) * scale).toFloat()
        fun dot(p: Endpoints.Pt, radius: Float, color: Color) {
            c.drawCircle(x(p), y(p), radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.toArgb() })
        }

        val path = Path()
        pts.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p), y(p)) else path.lineTo(x(p), y(p)) }
        val stroke = 1.5f * d
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AppColors.brand.toArgb(); style = Paint.Style.STROKE
            strokeWidth = stroke; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        })
        val start = pts.first(); val end = pts.last()
        if (Endpoints.isClosedLoop(start, end, pts)) {
            // Closed loop: only the start endpoint is drawn, with a wider
            // end-coloured ring around the brand dot.
            val hR = dotR + stroke * 2f / 3f
            dot(start, hR + dotHalo, AppColors.card)
            dot(start, hR, AppColors.pointEnd)
            dot(start, dotR, AppColors.brand)
        } else {
            // Open line: brand start dot, then the end dot drawn on top.
            dot(start, dotR + dotHalo, AppColors.card)
            dot(start, dotR, AppColors.brand)
            dot(end, dotR + dotHalo, AppColors.card)
            dot(end, dotR, AppColors.pointEnd)
        }
    }
}
