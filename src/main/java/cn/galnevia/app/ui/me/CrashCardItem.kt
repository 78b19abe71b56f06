/*
 * Builds a lazy-list card for crash diagnostics. It stacks, in order, a fixed heading, the stored
 * crashLine in smaller secondary text, and the crash test buttons, all inside a WtCard with
 * padding 14.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.diag.CrashTestButtons
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

internal class CrashCardItem(private val crashLine: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WtCard(padding = 14) {
            Text("崩溃诊断", fontSize = 14.sp, color = AppColors.ink, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(6.dp))
            // crashLine is shown exactly as passed in; an empty line still keeps both spacers
            // around it.
            Text(crashLine, fontSize = 12.sp, color = AppColors.sub, lineHeight = 17.sp)
            Spacer(Modifier.size(8.dp))
            CrashTestButtons()
        }
    }
}
