/*
 * Renders the discover filter bar's pills from one snapshot of DiscoverState: a region pill, a
 * filter pill with the active filter count, and a reset entry. Tapping a pill only sets the
 * caller-owned showRegionSheet or showFilterSheet flag to true and never clears it, leaving the
 * caller to act on it.
 */
package cn.galnevia.app.ui.discover

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.theme.AppColors

/** 筛选栏内的区域胶囊、筛选条件胶囊及重置入口。 */
@Composable
internal fun DiscoverPillsContent(
    ctx: Context,
    vm: DiscoverViewModel,
    state: State<DiscoverState>,
    showRegionSheet: MutableState<Boolean>,
    showFilterSheet: MutableState<Boolean>,
    regionModifier: Modifier,
    fillAvailableWidth: Boolean,
) {
    val s = state.value
    // regionChip gets true only when firstPending is set and hasLocationPermission(ctx) also
    // returns true.
    val regionLabel = s.query.regionChip(s.firstPending && hasLocationPermission(ctx))
    RegionPill(regionLabel, s.query.regionIsManual, fillAvailableWidth, regionModifier) { showRegionSheet.value = true }
    FilterPill(s.query.filters.activeCount) { showFilterSheet.value = true }
    // Reset shows only while hasFilter is true, and minimumInteractiveComponentSize keeps its
    // touch target at the Material minimum despite the small label.
    if (s.hasFilter) {
        Box(
            Modifier
                .minimumInteractiveComponentSize()
                .clip(RoundedCornerShape(8.dp))
                .clickable { vm.reset() }
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With softWrap off and maxLines 1, the label stays on one line in a narrow bar.
            Text("重置", color = AppColors.sub, fontSize = 13.sp, softWrap = false, maxLines = 1)
        }
    }
}
