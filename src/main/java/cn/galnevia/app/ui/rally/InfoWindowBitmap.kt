/*
 * Renders text as a bitmap bubble for a map info window, sized to the text, with a downward tip
 * below the centre of the box. All sizes scale with density.
 */
package cn.galnevia.app.ui.rally

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import cn.galnevia.app.ui.theme.AppColors

/**
 * 地图释义浮泡的位图:深底白字圆角框,底边正中一个向下的小尖角指向路针。
 */
fun infoWindowBitmap(text: String, density: Float): Bitmap {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AppColors.card.toArgb()
        textSize = 13 * density
        typeface = Typeface.DEFAULT_BOLD
    }
    val padX = 10 * density
    val padY = 6 * density
    val tip = 6 * density
    val fm = paint.fontMetrics
    // Example at density 3: padX is 30 px, padY 18 px and tip 18 px, so the width is the text
    // width + 60. coerceAtLeast(1) keeps createBitmap from being given a zero size, which it
    // rejects.
    val w = (paint.measureText(text) + padX * 2).toInt().coerceAtLeast(1)
    val boxH = fm.descent - fm.ascent + padY * 2
    // The total height is the box plus the tip below it; the box is the font's ascent-to-descent
    // height plus 2·padY. Both sizes are truncated to whole pixels.
    val h = (boxH + tip).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.ink.copy(alpha = 0.92f).toArgb() }
    c.drawRoundRect(RectF(0f, 0f, w.toFloat(), boxH), 8 * density, 8 * density, bg)
    val mid = w / 2f
    // The triangle is 2·tip wide, starts on the box's bottom edge and reaches the bitmap's bottom
    // at boxH + tip.
    c.drawPath(Path().apply { moveTo(mid - tip, boxH); lineTo(mid, boxH + tip); lineTo(mid + tip, boxH); close() }, bg)
    // Ascent is negative, so a baseline of padY − ascent places the tops of the glyphs padY below
    // the top of the box.
    c.drawText(text, padX, padY - fm.ascent, paint)
    return bmp
}
