package cn.galnevia.app.ui.rally

import androidx.compose.ui.graphics.Color
import cn.galnevia.app.ui.theme.AppColors

/** Card surface, text and accent colors for the status bar, in dark and light variants. */
internal class BarPalette private constructor(
    val card: Color, val text: Color, val sub: Color, val track: Color, val fill: Color,
    val chip: Color, val flag: Color, val danger: Color, val warn: Color,
) {
    /**
     * The constructor is private, so these two variants are the only palettes.
     */
    companion object {
        /** Dark uses an ink card with white text; light uses the regular card and ink levels. */
        fun of(dark: Boolean): BarPalette = if (dark) {
            // Translucent white for sub, track and chip lets the ink card show through them.
            BarPalette(
                card = AppColors.ink,
                text = Color.White,
                sub = Color.White.copy(0.7f),
                track = Color.White.copy(0.22f),
                fill = AppColors.brandLight,
                chip = Color.White.copy(0.20f),
                flag = Color.White,
                danger = AppColors.danger,
                warn = AppColors.warn,
            )
        } else {
            // Light uses opaque theme levels, with the Deep danger and warn shades and a brandDark
            // flag in place of white.
            BarPalette(
                card = AppColors.card,
                text = AppColors.ink,
                sub = AppColors.sub,
                track = AppColors.line,
                fill = AppColors.brand,
                chip = AppColors.line,
                flag = AppColors.brandDark,
                danger = AppColors.dangerDeep,
                warn = AppColors.warnDeep,
            )
        }
    }
}
