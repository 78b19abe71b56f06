/*
 * Provides plate styles for the route and meet markers and draws the map's marker bitmaps. The
 * style functions produce RallyPlateStyle values that endpointBitmap renders as rounded plates,
 * while memberBitmap draws a teammate's circular pin. pinZIndex sets the stacking order for those
 * pins. Every size is in dp and is multiplied by the density passed in.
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

/** 路线起点 / 终点牌;终点被发起人改掉([superseded])时转灰。 */
internal fun rallyPlateStyle(isStart: Boolean, superseded: Boolean): RallyPlateStyle = when {
    // isStart is checked first, so a start plate never turns grey even if superseded is true.
    isStart -> RallyPlateStyle("起", AppColors.brand, Color.White, edged = true)
    superseded -> RallyPlateStyle("原终点", AppColors.card, AppColors.sub, edged = true)
    else -> RallyPlateStyle("终", AppColors.danger, Color.White, edged = true)
}

/** 发起人定的终点牌。 */
internal fun rallyFinalEndPlateStyle(): RallyPlateStyle =
    RallyPlateStyle("终点", AppColors.dangerDeep, Color.White, edged = true)

/** 集合点牌。 */
internal fun rallyMeetPlateStyle(): RallyPlateStyle =
    RallyPlateStyle("集合", AppColors.brandDark, Color.White, edged = true)

/** 把置牌画成圆角牌位图(文字居中,可选白色描边)。 */
internal fun endpointBitmap(style: RallyPlateStyle, density: Float): Bitmap {
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = style.text.toArgb()
        textSize = 12f * density
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    val padH = 7f * density
    val h = 22f * density
    val edge = if (style.edged) 1.5f * density else 0f
    // The plate is the text width plus 7 dp on each side. At density 2, a 24 px label gives w = 52
    // and h = 44. With a 3 px edge the bitmap is 58 × 50. toInt truncates, and coerceAtLeast(1)
    // keeps the size at one pixel or more.
    val w = text.measureText(style.label) + padH * 2
    val bmp = Bitmap.createBitmap((w + edge * 2).toInt().coerceAtLeast(1), (h + edge * 2).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val rect = RectF(edge, edge, edge + w, edge + h)
    val r = 6f * density
    if (style.edged) {
        // The white rectangle fills the whole bitmap and is drawn first, with radius r + edge so
        // its corners follow the inner plate's corners at a distance of edge. The inner fill then
        // covers all but that rim.
        c.drawRoundRect(RectF(0f, 0f, w + edge * 2, h + edge * 2), r + edge, r + edge,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE })
    }
    c.drawRoundRect(rect, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.fill.toArgb() })
    // ascent is negative, so subtracting half of descent plus ascent puts the text's vertical
    // middle on the centre of the rectangle.
    val baseline = rect.centerY() - (text.descent() + text.ascent()) / 2
    c.drawText(style.label, rect.centerX(), baseline, text)
    return bmp
}

/**
 * 队友点位图:圆形头像字母,外圈颜色表示新鲜度(求助为红);有朝向时在圈外画一个小三角;
 * 粗定位时圈为虚淡。
 */
internal fun memberBitmap(
    initial: String,
    fresh: MemberFreshness,
    isMe: Boolean,
    heading: Double?,
    coarse: Boolean,
    needsHelp: Boolean,
    density: Float,
): Bitmap {
    // The bitmap is square: the circle plus room for the arrow on every side. At density 3 the own
    // pin has d = 102 and arrow = 21, giving size 144.
    val d = (if (isMe) 34f else 30f) * density
    val ring = 3f * density
    val arrow = 7f * density
    val size = (d + arrow * 2).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = size / 2f
    // Help beats freshness, and LOST and STALE beat the own colour. A coarse fix keeps the chosen
    // hue at 0.6 alpha.
    val ringColor = when {
        needsHelp -> AppColors.danger
        fresh == MemberFreshness.LOST -> AppColors.sub
        fresh == MemberFreshness.STALE -> AppColors.warn
        isMe -> AppColors.brandDark
        else -> AppColors.brand
    }.let { if (coarse) it.copy(alpha = 0.6f) else it }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    if (heading != null) {
        // The arrow points along the heading, just outside the ring.
        c.save()
        // The square bitmap lets cx serve as both centre coordinates. Canvas rotation is clockwise
        // in degrees, and the triangle's tip sits at y = 0 with its base at y = arrow, in the
        // margin above the circle.
        c.rotate(heading.toFloat(), cx, cx)
        paint.color = ringColor.toArgb()
        c.drawPath(Path().apply {
            moveTo(cx, 0f)
            lineTo(cx - arrow * 0.8f, arrow)
            lineTo(cx + arrow * 0.8f, arrow)
            close()
        }, paint)
        c.restore()
    }
    paint.color = ringColor.toArgb()
    c.drawCircle(cx, cx, d / 2, paint)
    // The second circle, smaller by the ring width, leaves a 3 dp coloured ring. Its fill is the
    // card colour for fresh or help pins and the page background otherwise.
    paint.color = (if (fresh == MemberFreshness.FRESH || needsHelp) AppColors.card else AppColors.bg).toArgb()
    c.drawCircle(cx, cx, d / 2 - ring, paint)
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ringColor.toArgb()
        textSize = 14f * density
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    c.drawText(initial, cx, cx - (text.descent() + text.ascent()) / 2, text)
    return bmp
}

/** 点位叠放次序:求助最上,其次是自己,失联的垫底。 */
internal fun pinZIndex(isMe: Boolean, needsHelp: Boolean, fresh: MemberFreshness): Int = when {
    // The order is help 30, own 25, ordinary 22, lost 20. Only the relative order matters, and
    // lost pins sit under ordinary ones.
    needsHelp -> 30
    isMe -> 25
    fresh == MemberFreshness.LOST -> 20
    else -> 22
}
