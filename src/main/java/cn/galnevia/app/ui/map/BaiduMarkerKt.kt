/*
 * Draws map marker bitmaps on a Canvas and wraps each one in an SDK BitmapDescriptor through
 * BitmapDescriptorFactory.fromBitmap. There are three kinds: plain dots, a loop-end dot, and round
 * pins with a centred label. The dot bitmaps are a fixed 42 px whatever the screen, while the pins
 * are sized from the dp constants at the end, times the density passed in. Colours come from
 * AppColors, and the edged variants share pointEndEdgePaint. The Bitmap builders are public, so
 * callers can use a bitmap without a descriptor.
 */
@file:JvmName("BaiduMarkerKt")

package cn.galnevia.app.ui.map

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import androidx.compose.ui.graphics.toArgb

import cn.galnevia.app.ui.theme.AppColors

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory

import kotlin.math.roundToInt

/** 终点描边画笔：density × 1 宽、pointEndEdge 色。 */
fun pointEndEdgePaint(density: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    // One dp in px; at density 3 the stroke is 3 px wide.
    strokeWidth = density * 1f
    color = AppColors.pointEndEdge.toArgb()
}

/**
 * 百度地图圆点标记 bitmap（42px）：白外圆 + 半径缩 5px 的实心填充；
 * [edged] 时沿填充内侧再画一圈终点描边。
 */
fun wtDotMarkerBitmap(argb: Int, edged: Boolean = false): Bitmap {
    // A fixed pixel size, not scaled by density, so the dot is the same px size on every screen.
    val sizePx = 42
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = sizePx / 2f
    val cy = cx
    // With cx 21, the fill radius is 16, leaving a 5 px white ring visible.
    val innerR = cx - 5f
    canvas.drawCircle(cx, cy, cx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    canvas.drawCircle(cx, cy, innerR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb })
    if (edged) {
        // Density is read from system resources here, because this function takes no density
        // parameter.
        val density = Resources.getSystem().displayMetrics.density
        // The stroke is centred 0.5 dp inside the fill edge, so its 1 dp width ends exactly at
        // innerR; at density 3 the radius is 14.5 and the stroke spans 13 to 16 px.
        canvas.drawCircle(cx, cy, innerR - 0.5f * density, pointEndEdgePaint(density))
    }
    return bmp
}

/**
 * Each call renders a new bitmap and wraps it.
 */
fun wtDotMarker(argb: Int, edged: Boolean = false): BitmapDescriptor =
    BitmapDescriptorFactory.fromBitmap(wtDotMarkerBitmap(argb, edged))

/** 闭环收尾点（42px）：card 外圆 + pointEnd 环 + brand 中心。 */
fun wtLoopDotMarkerBitmap(): Bitmap {
    val sizePx = 42
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = sizePx / 2f
    val cy = cx
    val ringPx = 5f
    // At density 2 strokePx is 4, so the layers are card up to radius 21, pointEnd up to 16, and
    // brand up to 12.
    val strokePx = 2f * Resources.getSystem().displayMetrics.density
    canvas.drawCircle(cx, cy, cx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.card.toArgb() })
    canvas.drawCircle(cx, cy, cx - ringPx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.pointEnd.toArgb() })
    canvas.drawCircle(cx, cy, cx - ringPx - strokePx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.brand.toArgb() })
    return bmp
}

fun wtLoopDotMarker(): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(wtLoopDotMarkerBitmap())

/**
 * 闭环收尾点的圆钉变体，直径 [TRACK_LOOP_PIN_DP]：pointEnd 底 + brand 内圆 + card 色描边，
 * 中央 card 色「起」字。
 */
fun wtLoopPinBitmap(density: Float): Bitmap {
    fun dp(value: Float) = value * density
    // For example, density 3 gives 90 px.
    val sizePx = dp(TRACK_LOOP_PIN_DP).roundToInt()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val strokePx = dp(2f)
    // Inset by 2 dp so the 2 dp stroke, which is centred on the oval edge and reaches 1 dp
    // outward, stays inside the bitmap.
    val r = RectF(strokePx, strokePx, sizePx - strokePx, sizePx - strokePx)
    canvas.drawOval(r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.pointEnd.toArgb() })
    val hole = dp(3f)
    // Shrinking by 3 dp leaves a 3 dp pointEnd band around the brand centre.
    val holeR = RectF(r.left + hole, r.top + hole, r.right - hole, r.bottom - hole)
    canvas.drawOval(holeR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.brand.toArgb() })
    // Drawn after both fills so the card stroke covers their edges.
    canvas.drawOval(r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(2f); color = AppColors.card.toArgb()
    })
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AppColors.card.toArgb()
        textSize = dp(13f)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    val cx = sizePx / 2f
    // Ascent is negative, so this baseline puts the midpoint between ascent and descent at the
    // centre of the bitmap.
    canvas.drawText("起", cx, cx - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    return bmp
}

/**
 * Each call renders a new bitmap sized for the given density.
 */
fun wtLoopPin(density: Float): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(wtLoopPinBitmap(density))

fun wtStartDotMarker(): BitmapDescriptor = wtDotMarker(AppColors.brand.toArgb())     // 起点 = 主色
/** 终点圆点：pointEnd 填充 + 终点描边。 */
fun wtEndDotMarker(): BitmapDescriptor = wtDotMarker(AppColors.pointEnd.toArgb(), edged = true)
fun wtViaDotMarker(): BitmapDescriptor = wtDotMarker(AppColors.sub.toArgb())         // 中间点 = 副色

/**
 * 起/终点圆钉：实心填充 + card 色描边环 + 居中粗体文字。尺寸 [TRACK_PIN_DP]。
 */
fun wtTrackPinBitmap(
    label: String,
    fillArgb: Int,
    density: Float,
    textArgb: Int = AppColors.card.toArgb(),
    edged: Boolean = false,
): Bitmap {
    fun dp(value: Float) = value * density
    // TRACK_PIN_DP 28 at density 2 gives 56 px; if label text is wider than the oval, it is cut
    // off at the bitmap edge.
    val sizePx = dp(TRACK_PIN_DP).roundToInt()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val strokePx = dp(2f)
    val r = RectF(strokePx, strokePx, sizePx - strokePx, sizePx - strokePx)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillArgb }
    canvas.drawOval(r, fill)
    // card 色描边环。
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(2f); color = AppColors.card.toArgb()
    }
    canvas.drawOval(r, ring)
    if (edged) {
        // 向内缩 1.5dp 再画一圈终点描边。
        val edgeStroke = dp(1.5f)
        // The 1 dp stroke centred 1.5 dp inside r spans 1 to 2 dp inside it, just inside the card
        // ring, whose inner edge is 1 dp inside r.
        val edged = RectF(r.left + edgeStroke, r.top + edgeStroke,
            r.right - edgeStroke, r.bottom - edgeStroke)
        canvas.drawOval(edged, pointEndEdgePaint(density))
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textArgb
        textSize = dp(13f)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    val cx = sizePx / 2f
    // Same vertical centring as the loop pin, so the label sits in the middle of the oval.
    val baseline = cx - (textPaint.descent() + textPaint.ascent()) / 2
    canvas.drawText(label, cx, baseline, textPaint)
    return bmp
}

/**
 * Wraps wtTrackPinBitmap with the same arguments; each call draws a new bitmap.
 */
fun wtTrackPin(
    label: String,
    fillArgb: Int,
    density: Float,
    textArgb: Int = AppColors.card.toArgb(),
    edged: Boolean = false,
): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
    wtTrackPinBitmap(label, fillArgb, density, textArgb, edged)
)

/** 起点圆钉：brand 填充 + card 色「起」字。 */
fun wtStartPinBitmap(density: Float): Bitmap = wtTrackPinBitmap("起", AppColors.brand.toArgb(), density)

/** 终点圆钉：pointEnd 填充 + ink 色「终」字 + 终点描边。 */
fun wtEndPinBitmap(density: Float): Bitmap =
    wtTrackPinBitmap("终", AppColors.pointEnd.toArgb(), density, AppColors.ink.toArgb(), edged = true)

/**
 * The start pin uses the default card text colour and no edge ring, unlike the end pin below.
 */
fun wtStartPin(density: Float): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(wtStartPinBitmap(density))

/**
 * Each call builds a new end-pin bitmap for the given density.
 */
fun wtEndPin(density: Float): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(wtEndPinBitmap(density))

/** 图钉直径（dp） */
const val TRACK_PIN_DP = 28f
/** 闭环图钉直径（dp） */
const val TRACK_LOOP_PIN_DP = 30f
