/*
 * Renders the given ride card data through RideCard and adds nothing else.
 */
package cn.galnevia.app.ui.share

import androidx.compose.runtime.Composable

/** 数据卡本体。 */
@Composable
private fun RideCardSlot(shown: RideCardData) {
    RideCard(shown)
}
