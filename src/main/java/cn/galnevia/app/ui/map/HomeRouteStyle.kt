/*
 * Builds the visual constants for the home page's recommended route lines: twelve gradient colours
 * for the main line, plus casing and line widths in dp.
 */
package cn.galnevia.app.ui.map

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import cn.galnevia.app.ui.theme.AppColors

/**
 * 地图首页推荐线视觉：12 段渐变主线色 + 描边参数，
 * [stops] 由 [AppColors.brand]→[AppColors.brandLight] 线性插值得到。
 */
object HomeRouteStyle {

    /** 12 段渐变主线色(ARGB) */
    val stops: List<Int> by lazy {
        val brand = AppColors.brand
        val deep = AppColors.brandLight
        (0 until 12).map { i ->
            val f = i / 11f
            // Each channel blends linearly with f = i / 11. At i = 0, f = 0 gives brand exactly;
            // at i = 11, f = 1 gives brandLight; at i = 5, f ≈ 0.45. Alpha is left at Color's
            // default of 1, so every stop is opaque.
            Color(
                red = brand.red + (deep.red - brand.red) * f,
                green = brand.green + (deep.green - brand.green) * f,
                blue = brand.blue + (deep.blue - brand.blue) * f,
            ).toArgb()
        }
    }

    /** 描边:侧晕(casing)dp */
    const val CASING_DP = 8f

    /** 描边:主线dp */
    const val LINE_DP = 5f
}
