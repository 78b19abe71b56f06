/*
 * Keeps the trip-log screen's button labels and its loading placeholder as single lambda instances
 * in one object, so callers reuse them instead of creating new ones.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.common.SkeletonBar
import cn.galnevia.app.ui.theme.AppColors

/** TripLogScreen 使用的 Composable lambda 单例："删除"、"取消"按钮文字与骨架屏块。 */
internal object ComposableSingletonsTripLogScreenKt {

    // TextButton 内的"删除"Text
    internal val deleteLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "删除", color = AppColors.danger) }

    // TextButton 内的"取消"Text
    internal val cancelLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "取消") }

    // 卡片骨架块（两根 SkeletonBar：高 14 默认宽 / 高 11 宽 160，间隔 8.dp）
    internal val cardSkeleton: @Composable (ColumnScope) -> Unit = @Composable {
        // This lambda takes a ColumnScope, so when it is used as column content, these three calls
        // stack from top to bottom.
        SkeletonBar(height = 14.dp)
        // Modifier.size sets both width and height, so in a column only the 8.dp height adds
        // space.
        Spacer(modifier = Modifier.size(8.dp))
        SkeletonBar(width = 160.dp, height = 11.dp)
    }
}
