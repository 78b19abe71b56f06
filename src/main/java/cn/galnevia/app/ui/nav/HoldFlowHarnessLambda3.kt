/*
 * Draws a request panel inside a Column. A header row shows the hold and commit counters from
 * HoldFixtureServer. Below it comes one monospace line per log entry, or a placeholder when the
 * log is empty. A final line gives MotoGateStore's debug summary and its count of queued confirms.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/** 请求计数、请求日志与 MotoGateStore 摘要。 */
internal val holdFlowRequestsSection: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all of the row's leftover width, which pushes the counter
        // text to the right edge.
        Text(
            "网络请求",
            color = AppColors.ink,
            style = WtType.sub.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.weight(1f),
        )
        Text(
            "hold ${HoldFixtureServer.holds} 次 · commit ${HoldFixtureServer.commits} 次",
            color = AppColors.brand,
            style = WtType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
    if (HoldFixtureServer.log.isEmpty()) {
        // Shown in place of the log so the panel is not blank before any request.
        Text("还没有请求", color = AppColors.sub, style = WtType.caption, modifier = Modifier.padding(top = 6.dp))
    } else {
        // Entries are drawn in the log's own iteration order, each with 4dp of top spacing.
        HoldFixtureServer.log.forEach {
            Text(
                it,
                color = AppColors.ink,
                style = WtType.micro.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    Text(
        MotoGateStore.debugSummary() + " · 补记 commit ${MotoGateStore.queuedConfirms()} 条",
        color = AppColors.sub,
        style = WtType.micro,
        modifier = Modifier.padding(top = 6.dp),
    )
}
