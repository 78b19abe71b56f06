/*
 * Draws a faded one-line placeholder under the field content in a full-width box aligned to the
 * end or start.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 行内字段的装饰容器：按 alignEnd 靠右或靠左，值为空且未聚焦时显示占位文字。 */
@Composable
internal fun InlineFieldContent(
    alignEnd: Boolean,
    value: String,
    placeholder: String,
    focused: MutableState<Boolean>,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = if (alignEnd) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The placeholder hides as soon as the field is focused, even while it is empty, so the
        // caller must keep focused in sync with the field's focus.
        if (value.isEmpty() && !focused.value) {
            Text(placeholder, color = AppColors.sub.copy(alpha = 0.75f), fontSize = 15.sp, maxLines = 1)
        }
        // Content is drawn after the placeholder, so it sits on top of it.
        content()
    }
}
