/*
 * Draws one row of the city picker's lazy list, looked up by index in a Region list. A
 * MutableState shared by all rows holds the chosen province. While it is null, tapping a region
 * that is not a municipality stores that region in the state. Once a province is set, or for a
 * municipality, a tap instead reports a ClubCity built from the region's id and name through
 * onPick.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.ClubGroups
import cn.galnevia.app.data.Region
import cn.galnevia.app.ui.theme.AppColors

// ── ClubCityPicker 列表项：已选省份或是直辖市时为叶子，点击即选定城市；
// 否则点击进入该省，并显示右箭头。
class ClubCityPickerItem(
    private val items: List<Region>,
    private val onPick: (ClubCity) -> Unit,
    private val provinceDelegate: MutableState<Region?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(item: LazyItemScope, idx: Int) {
        val it = items[idx]
        // Every row counts as a leaf once a province is chosen; before that, only municipality ids
        // do, so those are picked directly instead of opened.
        val isLeaf = provinceDelegate.value != null || ClubGroups.isMunicipality(it.id)
        // Keyed on isLeaf, onPick and the region, so the click lambda is rebuilt only when one of
        // these changes.
        val onClick = remember(isLeaf, onPick, it) {
            {
                if (isLeaf) {
                    onPick(ClubCity(it.id, it.name))
                } else {
                    // Setting the shared state makes isLeaf true for every row that reads it on
                    // the next recomposition.
                    provinceDelegate.value = it
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the width left over, which pushes the arrow to the row's end.
            Text(
                text = it.name,
                color = AppColors.ink,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )
            // The arrow appears only on rows that open a province rather than pick a city.
            if (!isLeaf) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = AppColors.sub,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
