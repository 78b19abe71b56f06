/*
 * Draws a team member's pin into a new ARGB bitmap with Android Canvas and returns it with the
 * point where it should be anchored. render turns every dp value from the style into pixels, sizes
 * the bitmap to hold glow margins, the avatar, an optional tail and an optional label card, then
 * paints back to front: SOS halo, tail, outer rim, ring, inner fill, initial, badge, label. The
 * small when-functions map TeamStatus and the arrival flag to colours and a badge kind, and
 * drawGlyph and trianglePath are helpers that render calls. Every Paint is created inside the
 * call, so renders share no mutable state.
 */
package cn.galnevia.app.ui.rally

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.ceil
import kotlin.math.max

/**
 * 成员 pin Bitmap 渲染：圆形头像 + 状态环 + 首字母 + 状态徽标 + 可选 label 卡 + 可选底尖。
 *
 * [render] 是纯函数：同一 (info, style, density) 必出同样的位图。
 */
object TeamPinRenderer {
    // 徽标种类。
    private enum class Badge { NONE, BANG, PAUSE, CHECK }

    /** 渲染产出：位图与锚点（相对位图宽高的比例）。 */
    class Rendered(
        val bitmap: Bitmap,
        val anchorX: Float,
        /** 有底尖时为底尖尖端；否则为头像中心。 */
        val anchorY: Float,
    )

    /**
     * 把 [info]+[st] 渲染为头像位图（style 中的 dp 值 ×[density] 得像素）。
     *
     * 布局：单圈头像（SOS 额外半透明红扩散环）+ 字母 + 状态徽标 + 可选 label 卡 +
     * 可选底尖；四周留 glow 边距。
     */
    fun render(info: TeamPinInfo, st: TeamPinStyle, density: Float): Rendered {
        /**
         * The ring colour is converted once because the ring disc and the inner tail triangle both
         * reuse it.
         */
        val ringColor = ringColor(info.status).toArgb()
        val cardColor = AppColors.card.toArgb()

        // 尺寸（style 给 dp，× density 得设备像素）。
        val size = st.avatarDp.dp(density)
        // 外描边总宽：基线 2dp，"我"加粗到 5dp。
        val strokeW = 1f.dp(density) * (if (st.emphasizeMe) 5f else 2f)
        /**
         * The full stroke width is added to the diameter, so the card-coloured rim shows strokeW/2
         * on each side; e.g. a 36dp avatar at density 2 gives size 72px, strokeW 4px, outerSize
         * 76px and a 2px rim.
         */
        val outerSize = size + strokeW
        val ringW = st.ringDp.dp(density)
        val badge = st.badgeDp.dp(density)

        // SOS 扩散环：breath 档 0/1 对应 6/9dp。
        val breathMax = if (info.status == TeamStatus.SOS) {
            (if (st.breath == 1) 9f else 6f).dp(density)
        } else 0f
        val breathInset = 1.5f.dp(density)
        /**
         * The glow is the margin on each side of the avatar: at least 4dp, but wide enough for the
         * SOS halo plus 1.5dp for its stroke; e.g. SOS with breath 1 at density 2 gives max(8, 18
         * + 3) = 21px.
         */
        val glow = max(4f.dp(density), breathMax + breathInset)

        // label 卡：文字宽 + 12dp 内边距，高 16dp，与头像间隔 3dp。
        val labelText = st.label
        val pad = 12f.dp(density)
        val labelRatio = 16f
        /**
         * Every label dimension collapses to zero when there is no label, so the height sum below
         * needs no extra branch.
         */
        val labelH = (if (labelText != null) labelRatio.dp(density) else 0f)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AppColors.ink.toArgb()
            textSize = 11f.dp(density)
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        /**
         * The 12dp is the total padding, 6dp on each side, because the card is centred on cx.
         */
        val labelW = if (labelText != null) labelPaint.measureText(labelText) + pad else 0f
        val labelGap = (if (labelText != null) 3f.dp(density) else 0f)

        // 底尖高度 4dp。
        val tailH = (if (st.tail) 4f.dp(density) else 0f)

        // bitmap 尺寸：头像外径 + glow 两端预留；宽取头像与 label 卡之大。
        val bmpW = ceil(max(outerSize + 2f * glow, labelW + 4f.dp(density))).toInt()
        /**
         * ceil rounds up so the bottom edge of the label or tail is never clipped.
         */
        val bmpH = ceil(outerSize + glow + labelGap + labelH + tailH + glow).toInt()

        val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = bmpW / 2f
        val cy = glow + outerSize / 2f   // 头像中心 Y

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

        // 1) SOS 扩散环：半透红填充 + 1.5dp 描边。
        if (breathMax > 0f) {
            fillPaint.color = AppColors.danger.toArgb()
            // The alpha is set after the colour because setColor also overwrites the alpha from
            // the ARGB value; 46 of 255 makes a faint fill.
            fillPaint.alpha = 46
            canvas.drawCircle(cx, cy, outerSize / 2f + breathMax, fillPaint)
            strokePaint.color = AppColors.danger.toArgb()
            strokePaint.alpha = 120
            strokePaint.strokeWidth = 1.5f.dp(density)
            canvas.drawCircle(cx, cy, outerSize / 2f + breathMax, strokePaint)
            strokePaint.alpha = 255
        }

        // stale 时头像部分整体半透明（label 卡不受影响）。
        val stale = info.status == TeamStatus.STALE
        /**
         * The layer spans the whole bitmap at 178 of 255, about 70% opacity, and must be matched
         * by the restore that follows the badge.
         */
        if (stale) canvas.saveLayerAlpha(0f, 0f, bmpW.toFloat(), bmpH.toFloat(), 178)

        // 2) 底尖：先画卡色外廓，再画环色实心。
        if (st.tail) {
            // The triangle's top is pushed 1.5dp up into the circle, which is drawn afterwards and
            // covers the seam.
            val tailTop = cy + outerSize / 2f
            val tailTip = tailTop + tailH
            val tailHalf = 4.5f.dp(density)
            // This copy is widened by 1dp at both sides and at the tip, so once the ring-coloured
            // triangle is drawn over it, a card-coloured outline remains.
            val tailPath = trianglePath(cx, tailHalf, tailTop - 1.5f.dp(density), tailTip, 1f.dp(density))
            fillPaint.color = cardColor
            canvas.drawPath(tailPath, fillPaint)
            val tailFill = trianglePath(cx, tailHalf, tailTop - 1.5f.dp(density), tailTip, 0f)
            fillPaint.color = ringColor
            canvas.drawPath(tailFill, fillPaint)
        }

        // 3) 外层卡色描边 + 状态环。
        fillPaint.color = cardColor
        /**
         * The order matters: the outer card disc, then the ring disc, then the inner card disc
         * leave a ring ringW wide, and the earlier tail stays visible only below the rim.
         */
        canvas.drawCircle(cx, cy, outerSize / 2f, fillPaint)
        fillPaint.color = ringColor
        canvas.drawCircle(cx, cy, size / 2f, fillPaint)

        // 4) 中心卡色底，留出环宽。
        val inner = size / 2f - ringW
        fillPaint.color = cardColor
        canvas.drawCircle(cx, cy, inner, fillPaint)

        // 5) 品牌色淡填充叠在中心底上；OFF_ROUTE 不染。
        if (info.status != TeamStatus.OFF_ROUTE) {
            fillPaint.color = AppColors.brand.toArgb()
            fillPaint.alpha = 46
            canvas.drawCircle(cx, cy, inner, fillPaint)
            fillPaint.alpha = 255
        }

        // 6) 首字母，垂直居中。
        val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = initialColor(info.status).toArgb()
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
            // The letter is 42% of the diameter, about 15dp for a 36dp avatar.
            textSize = size * 0.42f
        }
        /**
         * Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
         * down until the glyph box is centred on cy.
         */
        val baseY = cy - (letterPaint.descent() + letterPaint.ascent()) / 2f
        canvas.drawText(info.initial, cx, baseY, letterPaint)

        // 7) 右上角徽标。
        val b = badgeOf(info)
        if (b != Badge.NONE) {
            // The offset is 0.36 of the diameter, or 0.72 of the radius, right and up, about 13dp
            // for a 36dp avatar, which puts the badge on the upper-right edge.
            val bcx = cx + 0.36f * size
            val bcy = cy - 0.36f * size
            val br = badge / 2f
            // 徽标外圈卡色垫底。
            fillPaint.color = cardColor
            canvas.drawCircle(bcx, bcy, br + 1f.dp(density), fillPaint)
            fillPaint.color = badgeFill(b, info).toArgb()
            canvas.drawCircle(bcx, bcy, br, fillPaint)
            // PAUSE sits on a brandLight fill and draws its bars in ink, while the other badges
            // draw their glyph in the card colour.
            val glyphColor = if (b == Badge.PAUSE) AppColors.ink.toArgb() else cardColor
            drawGlyph(canvas, b, bcx, bcy, br, glyphColor)
        }

        if (stale) canvas.restore()

        // 8) label 卡：圆角矩形 + 描边 + 居中文字。
        if (labelText != null) {
            val labelTop = cy + outerSize / 2f + tailH + labelGap
            val labelRect = RectF(cx - labelW / 2f, labelTop, cx + labelW / 2f, labelTop + labelH)
            fillPaint.color = cardColor
            // Alpha 240 of 255 leaves the card slightly translucent.
            fillPaint.alpha = 240
            canvas.drawRoundRect(labelRect, 8f.dp(density), 8f.dp(density), fillPaint)
            fillPaint.alpha = 255
            strokePaint.color = AppColors.line.toArgb()
            strokePaint.strokeWidth = 1f.dp(density)
            canvas.drawRoundRect(labelRect, 8f.dp(density), 8f.dp(density), strokePaint)
            // This uses the same baseline centring as the initial, measured from the card's
            // vertical centre.
            val ty = labelRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
            canvas.drawText(labelText, cx, ty, labelPaint)
        }

        /**
         * Every element except the badge is centred on cx, so X is always the middle.
         */
        val ax = 0.5f
        /**
         * With a tail the anchor is the tail tip, which sits just above the label card when there is
         * one. Without a tail the anchor is the avatar centre.
         */
        val ay = if (st.tail) (cy + outerSize / 2f + tailH) / bmpH else cy / bmpH
        return Rendered(bitmap, ax, ay)
    }

    // 状态环颜色。
    fun ringColor(s: TeamStatus): Color = when (s) {
        TeamStatus.SOS -> AppColors.danger
        // STALE shares its grey with OFF_ROUTE, and the stale layer fades it further.
        TeamStatus.OFF_ROUTE, TeamStatus.STALE -> AppColors.sub
        TeamStatus.PARKED -> AppColors.brandLight
        TeamStatus.MOVING -> AppColors.brand
    }

    // 首字母颜色：OFF_ROUTE/STALE 用灰色 sub。
    private fun initialColor(s: TeamStatus): Color = when (s) {
        TeamStatus.SOS -> AppColors.dangerDeep
        TeamStatus.OFF_ROUTE, TeamStatus.STALE -> AppColors.sub
        TeamStatus.PARKED, TeamStatus.MOVING -> AppColors.brand
    }

    /**
     * The branch order sets precedence: SOS, OFF_ROUTE and PARKED keep their own badge even when
     * arrived, so CHECK can only show for MOVING or STALE members.
     */
    private fun badgeOf(i: TeamPinInfo): Badge = when {
        i.status == TeamStatus.SOS || i.status == TeamStatus.OFF_ROUTE -> Badge.BANG
        i.status == TeamStatus.PARKED -> Badge.PAUSE
        i.arrived -> Badge.CHECK   // 已到集合点
        else -> Badge.NONE
    }

    // 徽标底色。
    private fun badgeFill(b: Badge, i: TeamPinInfo): Color = when (b) {
        // BANG reuses the ring colour, so it is danger red for SOS and grey sub for OFF_ROUTE.
        Badge.BANG -> ringColor(i.status)
        Badge.PAUSE -> AppColors.brandLight
        Badge.CHECK -> AppColors.brand
        Badge.NONE -> Color.Transparent
    }

    // 徽标内字形（感叹号 / 暂停 / 对勾），线宽按半径 r 比例。
    private fun drawGlyph(canvas: Canvas, b: Badge, x: Float, y: Float, r: Float, argb: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = argb
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (b) {
            Badge.BANG -> {
                // All glyph coordinates are fractions of the badge radius, so glyphs scale with
                // badgeDp; the bang is a bar from 0.5r above centre to 0.1r below it, plus a dot
                // of radius 0.2r.
                p.strokeWidth = 0.34f * r
                canvas.drawLine(x, y - 0.50f * r, x, y + 0.10f * r, p)
                p.style = Paint.Style.FILL
                canvas.drawCircle(x, y + 0.52f * r, r * 0.20f, p)
            }
            Badge.PAUSE -> {
                val w = 0.30f * r
                p.strokeWidth = w
                // The two bars are each 0.3r thick and 0.6r apart, centre to centre.
                canvas.drawLine(x - w, y - 0.42f * r, x - w, y + 0.42f * r, p)
                canvas.drawLine(x + w, y - 0.42f * r, x + w, y + 0.42f * r, p)
            }
            Badge.CHECK -> {
                p.strokeWidth = 0.34f * r
                val path = Path().apply {
                    moveTo(x - 0.46f * r, y + 0.02f * r)
                    lineTo(x - 0.10f * r, y + 0.38f * r)
                    lineTo(x + 0.50f * r, y - 0.36f * r)
                }
                canvas.drawPath(path, p)
            }
            Badge.NONE -> Unit
        }
    }

    // 底尖三角路径（expand 为向外扩出的描边宽度）。
    private fun trianglePath(cx: Float, halfW: Float, top: Float, tip: Float, expand: Float): Path {
        return Path().apply {
            moveTo(cx - halfW - expand, top)
            lineTo(cx + halfW + expand, top)
            // The tip also moves down by expand, so the enlarged triangle extends past the inner
            // one at the tip as well as the sides.
            lineTo(cx, tip + expand)
            close()
        }
    }

    /**
     * The result is not rounded, so every size stays fractional until the bitmap dimensions are
     * rounded up with ceil.
     */
    private fun Float.dp(density: Float): Float = this * density
}
