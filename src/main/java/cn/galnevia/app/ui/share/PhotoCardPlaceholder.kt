/*
 * Paints a synthetic landscape into a new ARGB bitmap that is PhotoCardSpec.W pixels wide and 810
 * pixels tall. Each layer paints over the ones before it: the sky gradient fills the whole frame,
 * then the sun is drawn, then the far ridge, then the near ridge. Nothing is cached, so every call
 * builds a fresh bitmap.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.ui.graphics.toArgb
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.abs
import kotlin.math.sin

/**
 * 风景图占位：程序生成 1080×810 —— 天空渐变 + 两层山脊剪影 + 一个落日。
 */
object PhotoCardPlaceholder {

    fun bitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(PhotoCardSpec.W, 810, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val w = PhotoCardSpec.W.toFloat()
        val h = 810f

        // 天空：竖向渐变，到 62% 高度处止。
        val sky = Paint().apply {
            // The gradient ends at 62% of the height (about 502 px of 810). CLAMP repeats the end
            // colour below that point down to the bottom edge, where the ridges cover most of it.
            shader = LinearGradient(0f, 0f, 0f, h * 0.62f,
                AppColors.roadExpress.toArgb(), AppColors.thumbGradientEnd.toArgb(),
                Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, w, h, sky)

        // 落日：天空右上、山脊上方。
        val sunR = w * 0.11f / 2
        // The sun's diameter is 11% of the width, so the radius is about 59.4 px at W = 1080. The
        // first two arguments place the top-left of its bounding box at 68% of the width and 12%
        // of the height.
        c.drawCircle(w * 0.68f + sunR, h * 0.12f + sunR, sunR,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.pointEnd.copy(alpha = 0.9f).toArgb() })

        // 两层山脊（远 → 近），各层一串正弦峰谷连成剪影。
        drawRidge(c, h, w, baseY = 0.58f, amp = 0.16f, color = AppColors.brandLight.toArgb(), phase = 0.4f)
        // The near ridge is drawn last so it covers the far one. Its lower base and smaller swing
        // keep it in the lower part of the frame.
        drawRidge(c, h, w, baseY = 0.70f, amp = 0.10f, color = AppColors.brandDark.toArgb(), phase = 1.7f)

        return bmp
    }

    // 一层山脊：48 段正弦把天际线打成峰谷，以纯色填充到底边。
    // 两层各带不同的相位与起伏幅度，避免看起来重复。
    private fun drawRidge(c: Canvas, h: Float, w: Float, baseY: Float, amp: Float, color: Int, phase: Float) {
        // The path starts at the bottom-left corner, so once it is closed the filled shape runs
        // from the skyline down to the bottom edge.
        val path = Path().apply { moveTo(0f, h) }
        val steps = 48
        // The range is inclusive, so it gives 49 points and the last one lands exactly at x = w.
        for (i in 0..steps) {
            val x = w * i / steps
            val t = i.toFloat()
            // The |sin| term only lifts points above the base to form peaks. The slow sine term is
            // half as large and can lift or lower them, so y stays between h·(baseY−1.5·amp) and
            // h·(baseY+0.5·amp). For the far ridge at i = 0: 469.8 − 129.6·0.389 ≈ 419.3.
            val y = h * baseY - h * amp * abs(sin(t * 0.37f + phase)) -
                h * amp * 0.5f * sin(t * 0.11f)
            path.lineTo(x, y)
        }
        // This edge runs to the bottom-right corner, and close() returns to (0, h) to seal the
        // silhouette.
        path.lineTo(w, h)
        path.close()
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }
}
