/*
 * Hands the weather summary text to SummaryLine with alert fixed at false, whatever the weather
 * data holds.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.AlongWeather

// WeatherList 的摘要行，始终为普通样式
internal class WeatherSummary(private val w: AlongWeather) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SummaryLine(w.summary, alert = false)
    }
}
