/*
 * Renders two pieces of the trip log screen: a full-width card with a switch for automatically
 * saving tracks, and a header for each month group. AutoRecordCard holds no state of its own. It
 * shows the autoRecord value it is given and passes each toggle to onAutoRecord, so the caller
 * must supply the updated value for the switch to move. MonthHeader takes its label and summary
 * from a MonthGroup.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * 「导航日志」里的全宽卡片——"自动存轨迹"开关及其说明。
 */
@Composable
internal fun AutoRecordCard(autoRecord: Boolean, onAutoRecord: (Boolean) -> Unit) {
    WtCard {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label the leftover width, so the switch stays at the right
                // edge even when the text wraps.
                Text("自动记录每条导航轨迹",
                    color = AppColors.ink, style = WtType.body,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.size(10.dp))
                // The switch changes only through its parameter. Only the checked track colour
                // differs from the default.
                Switch(autoRecord, onAutoRecord,
                    colors = SwitchDefaults.colors(checkedTrackColor = AppColors.brand))
            }
            Spacer(Modifier.size(4.dp))
            // Only one span is bold. The explicit newline splits the note into two lines.
            Text(
                buildAnnotatedString {
                    append("开启后每次")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("导航") }
                    append("结束自动存为轨迹 · 最多保存 100 条\n")
                    append("(「随便溜溜」是手动录制,不受此开关影响)")
                },
                color = AppColors.sub, style = WtType.micro)
        }
    }
}

/** 月份分组头:左侧月份标题,右侧汇总文字,作为无障碍标题。 */
@Composable
internal fun MonthHeader(group: MonthGroup) {
    // mergeDescendants makes accessibility services announce both texts as one heading node.
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.bg)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp)
            .semantics(mergeDescendants = true) { heading() },
        verticalAlignment = Alignment.Top,
    ) {
        // Both texts use alignByBaseline, so the headline and the caption sit on one baseline
        // despite their different sizes.
        Text(group.label, color = AppColors.ink, style = WtType.headline,
            modifier = Modifier.alignByBaseline())
        // The weighted spacer pushes the summary to the right edge.
        Spacer(Modifier.weight(1f))
        Text(group.summary, color = AppColors.sub, style = WtType.caption,
            modifier = Modifier.alignByBaseline())
    }
}
