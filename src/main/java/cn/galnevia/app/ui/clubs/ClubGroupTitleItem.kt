/*
 * Draws one ClubGroup's title as a heading in a lazy list. Each instance is bound to a single
 * group and takes no index, so it fits a single-item entry placed before that group's rows.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ClubGroup
import cn.galnevia.app.ui.theme.AppColors

// ── 分组标题项：在每个俱乐部分组前显示组名 ──
class ClubGroupTitleItem(
    private val group: ClubGroup
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(item: LazyItemScope) {
        // The 4dp top padding spaces the title from the content above it.
        Text(
            group.title,
            color = AppColors.sub,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
