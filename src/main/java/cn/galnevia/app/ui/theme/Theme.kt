/*
 * Builds a single light Material3 scheme from AppColors and installs it through GalneViaTheme, so
 * components without explicit colours read these slots. Primary, secondary and tertiary all
 * resolve to Brand on Card, with containers at 12 % alpha, so the three accent roles look the
 * same. Surface containers climb from Card through Bg to Line, so higher containers render darker
 * rather than lighter.
 */
package cn.galnevia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material3 浅色 ColorScheme：把 [AppColors] 映射到 M3 槽位，
 * 未显式传 colors 参数的组件取这里的颜色。scrim 保留 M3 默认值。
 */
private val LightColors: ColorScheme = lightColorScheme(
    // === 主品牌 ===
    primary = AppColors.Brand,
    onPrimary = AppColors.Card,
    primaryContainer = AppColors.Brand.copy(alpha = 0.12f),
    onPrimaryContainer = AppColors.BrandDark,

    // === 二级 ===
    secondary = AppColors.Brand,
    onSecondary = AppColors.Card,
    secondaryContainer = AppColors.Brand.copy(alpha = 0.12f),
    onSecondaryContainer = AppColors.BrandDark,

    // === 三级 ===
    tertiary = AppColors.Brand,
    onTertiary = AppColors.Card,
    tertiaryContainer = AppColors.Brand.copy(alpha = 0.12f),
    onTertiaryContainer = AppColors.BrandDark,

    // === 背景 / 表面 ===
    background = AppColors.Bg,
    onBackground = AppColors.Ink,
    surface = AppColors.Card,
    onSurface = AppColors.Ink,
    surfaceVariant = AppColors.Line,
    onSurfaceVariant = AppColors.Sub,
    surfaceContainerLowest = AppColors.Card,
    surfaceContainerLow = AppColors.Card,
    surfaceContainer = AppColors.Card,
    surfaceContainerHigh = AppColors.Bg,
    surfaceContainerHighest = AppColors.Line,
    surfaceBright = AppColors.Card,
    surfaceDim = AppColors.Bg,
    surfaceTint = AppColors.Brand,

    // === 反相 ===
    inverseSurface = AppColors.Ink,
    inverseOnSurface = AppColors.Bg,
    inversePrimary = AppColors.Brand.copy(alpha = 0.4f),

    // === 错误 ===
    error = AppColors.Danger,
    onError = AppColors.Card,
    errorContainer = AppColors.Danger.copy(alpha = 0.12f),
    onErrorContainer = AppColors.Danger,

    // === 描边 / 辅助 ===
    outline = AppColors.Sub.copy(alpha = 0.45f),
    outlineVariant = AppColors.Line,
)

// 目前只有浅色方案，darkTheme 不影响配色
@Composable
fun GalneViaTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colorScheme is passed, so typography and shapes stay at MaterialTheme defaults;
    // composables inside content read LightColors through MaterialTheme.colorScheme, e.g. a
    // default Button fills with Brand and draws its label in Card.
    MaterialTheme(
        colorScheme = LightColors,
        content = content,
    )
}
