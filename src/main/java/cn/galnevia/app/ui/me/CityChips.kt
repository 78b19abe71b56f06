/*
 * Shows each city in the footprint as a selected, brand-tinted chip labelled by cityShort, laid
 * out in the caller's flow row.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.Footprint
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun FlowRowScope.CityChips(fp: Footprint) {
    // Chips follow the order of fp.cities, and an empty list adds nothing.
    fp.cities.forEach { c ->
        Chip(text = cityShort(c), tint = AppColors.brand, selected = true)
    }
}
