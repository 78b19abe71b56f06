/*
 * Draws the small remove-avatar label, calling onRemove on tap; with wrapping off and one line, it
 * keeps a single-line size.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/**
 * Because alpha hides the label without taking it out of layout, the surrounding row does not
 * shift when an avatar appears or is removed.
 */
@Composable
internal fun AvatarRemoveItem(
    uploadedBytes: ByteArray?,
    onRemove: () -> Unit,
) {
    // 占位始终存在；没有头像数据时完全透明且不可点击。
    Text(
        "移除头像",
        modifier = Modifier
            .alpha(if (uploadedBytes == null) 0f else 1f)
            .clickable(enabled = uploadedBytes != null, onClick = onRemove),
        color = AppColors.sub,
        fontSize = 12.sp,
        softWrap = false,
        maxLines = 1,
    )
}
