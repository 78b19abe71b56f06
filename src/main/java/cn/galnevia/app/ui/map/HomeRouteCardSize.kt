package cn.galnevia.app.ui.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared dimensions of the home-map 概览 preview card, so the layout that
 * positions the card and the card itself use the same numbers.
 */
object HomeRouteCardSize {
    val HEIGHT = 112.dp
    val SPACING = 10.dp
    /**
     * Width example: 360dp screen gives 302dp; 368dp and wider gives 310dp.
     */
    val SIDE = 14.dp

    // Card width: min(310, screen - 58)
    fun width(screen: Float) = Dp(minOf(310f, screen - 58f))
}
