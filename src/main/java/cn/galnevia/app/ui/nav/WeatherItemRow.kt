/*
 * Renders one along-route weather entry per LazyColumn index: a divider above every row except the
 * first, a km label, then a column with place · time and a weather line. The class is itself the
 * item-content lambda, so an instance can be handed straight to `items`. `stableItemKey` builds
 * row keys from the item's runtime class name paired with the index.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AlongWeatherItem
import cn.galnevia.app.ui.theme.AppColors

/** WeatherList 的逐点天气行:里程标签 + 地点 · 时间 + 天气(气温、风)。 */
internal class WeatherItemRow(
    private val items: List<AlongWeatherItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes the list given at construction, so the item count passed to the LazyColumn must
        // not exceed `items.size`.
        val w = items[i]
        // Same divider rule as the station rows: none before the first entry.
        if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), color = AppColors.line)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KmLabel(w.km)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("${w.place} · ${w.time}", color = AppColors.ink, fontSize = 14.sp)
                // Null parts and blank wind are dropped before joining, so text "晴", tempC 18 and
                // wind null give "晴 · 18°C".
                Text(
                    listOfNotNull(w.text, w.tempC?.let { "$it°C" }, w.wind?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = AppColors.sub, fontSize = 12.sp,
                )
            }
        }
    }
}

/** LazyColumn 的行 key:行类型 + 序号,同一列表里几段 items 的 key 也不会撞。 */
internal fun <T> stableItemKey(): (Int, T) -> Any = { i, item -> (item?.let { it::class.java.name } ?: "") to i }
