/*
 * Shows one self-check rule, picked by index from lines, as a PASS or FAIL text line.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 摩托闸自检结果条 —— 逐规则 PASS/FAIL。 */
@Composable
fun LazyItemScope.MotoGateLineItem(lines: List<Pair<Boolean, String>>, index: Int) {
    val (ok, name) = lines[index]
    // Both prefixes are six characters long, which keeps rule names aligned.
    val prefix = if (ok) "PASS  " else "FAIL  "
    Text(
        prefix + name,
        fontSize = 12.sp,
        color = if (ok) AppColors.ink else AppColors.danger,
    )
}
