package cn.galnevia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * 把系统字号放大倍数封顶到 [scale]：大字号下地图控件、数字等固定尺寸的文字不再撑破。
 */
@Composable
fun CapFontScale(scale: Float, content: @Composable () -> Unit) {
    val d = LocalDensity.current
    if (d.fontScale <= scale) content()
    else CompositionLocalProvider(LocalDensity provides Density(d.density, scale), content = content)
}
