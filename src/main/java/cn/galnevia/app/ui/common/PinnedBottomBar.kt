package cn.galnevia.app.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 固定在滚动内容下方的底栏：内容还能往下滚（被底栏压住）时顶部画分隔线。
 */
@Composable
fun PinnedBottomBar(scrollState: ScrollState? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(AppColors.card).navigationBarsPadding()) {
        if (scrollState == null || scrollState.canScrollForward) HorizontalDivider(thickness = 0.5.dp, color = AppColors.line)
        content()
    }
}
