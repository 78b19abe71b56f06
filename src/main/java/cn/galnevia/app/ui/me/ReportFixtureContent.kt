/*
 * Shows a debug row whose two buttons call RideReportFixture.inject or clear in a coroutine, then
 * write the returned count into a remembered note. Below the row, the note replaces the default
 * explanation once it is non-empty. Because note uses remember rather than rememberSaveable, it
 * resets to empty whenever this content leaves composition, and the default text comes back.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RideReportFixture
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.launch

internal object ReportFixtureContent {
    val content: @Composable ColumnScope.() -> Unit = {
        // 调试夹具：灌入或清空演示行程，结果显示在下方说明行。
        val scope = rememberCoroutineScope()
        var note by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all leftover width, which pushes both buttons to the
            // row's end.
            Text(
                "骑行报告夹具",
                color = AppColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // If this content leaves composition, the scope cancels the coroutine, so a call still
            // running then never updates note.
            TextButton(onClick = {
                scope.launch {
                    val n = RideReportFixture.inject()
                    note = "已灌入 $n 条演示行程,去「骑行报告」看。"
                }
            }) { Text("灌入") }
            TextButton(onClick = {
                scope.launch {
                    val n = RideReportFixture.clear()
                    note = "已清空 $n 条演示行程。"
                }
            }) { Text("清空") }
        }
        Text(
            note.ifEmpty { "灌入一份演示流水账(跨月、跨年、夜骑、两辆车、三个省、有无照片、没轨迹的导航);清空只清演示行,真实记录不动。" },
            color = AppColors.sub,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
