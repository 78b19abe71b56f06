/*
 * Summarises self-check results in one bold line, brand-coloured when nothing failed and
 * danger-coloured otherwise.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 摩托闸自检结果条 —— 汇总。 */
@Composable
fun LazyItemScope.MotoGateSummaryItem(lines: List<Pair<Boolean, String>>) {
    val failed = lines.count { !it.first }
    // With three results and one false, failed is 1. An empty list reads as all passed, with a
    // total of 0.
    val summary = if (failed == 0) "摩托闸本地兜底自检:全部通过(${lines.size})" else "摩托闸本地兜底自检:${failed} 项失败"
    Text(
        summary,
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        color = if (failed == 0) AppColors.brand else AppColors.danger,
    )
}
