/*
 * Builds the fuel list shown along a route. FuelList creates a LazyColumn with one summary row,
 * one warning row per gap, then one row per station. Each section takes its key, content type and
 * row content from small function classes built over the same list. FuelStationItem draws one
 * station as its kilometer label beside its name.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AlongFuel
import cn.galnevia.app.data.AlongStation
import cn.galnevia.app.ui.theme.AppColors

internal class FuelStationItem(
    private val items: List<AlongStation>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // Index 0 gets no divider, so three stations produce only two dividers, one between each
        // pair.
        if (i > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = AppColors.line,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KmLabel(s.km)
            // A weight of 1 lets the name take the width left over after the km label.
            Text(
                s.name,
                color = AppColors.ink,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * 加油沿途列表：摘要行、各缺口警示行，再列出全部补给点（首个之后以分隔线隔开）。
 */
@Composable
internal fun FuelList(f: AlongFuel) {
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item { FuelSummary(f)(this) }
        items(
            count = f.gaps.size,
            key = FuelGapKey(stableItemKey(), f.gaps)::invoke,
            contentType = FuelGapContentType(f.gaps)::invoke,
            itemContent = { FuelGapItem(f.gaps)(this, it) },
        )
        // Each count equals its list size, so every index passed to the key, content type and row
        // lambdas is valid.
        items(
            count = f.stations.size,
            key = FuelStationKey(stableItemKey(), f.stations)::invoke,
            contentType = FuelStationContentType(f.stations)::invoke,
            itemContent = { FuelStationItem(f.stations)(this, it) },
        )
    }
}
