/*
 * Passes the summary text to SummaryLine and sets alert from the gap list: zero gaps give false,
 * and one or more give true.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.AlongFuel

// FuelList 的摘要行；有缺口时以警示样式显示
internal class FuelSummary(private val f: AlongFuel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SummaryLine(f.summary, f.gaps.isNotEmpty())
    }
}
