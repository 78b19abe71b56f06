package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 路线摘要与上一步操作。 */
internal val motoGateRouteSummary: @Composable ColumnScope.() -> Unit = {
    Text("西湖区 → 余杭区 · 18.4km · 约 35 分钟", color = AppColors.ink, fontSize = 14.sp)
    Text("上一步:点了「开始导航」", color = AppColors.sub, fontSize = 12.sp)
}
