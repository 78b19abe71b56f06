/*
 * Draws the top bar of a screen in two forms: one with a leading back or close button, a title and
 * a trailing slot, and one without a leading button for top-level pages, where the title can use
 * the larger headline size. Both fill the width on the page background and keep a 52dp minimum
 * height. Both also mark the title as an accessibility heading. The title takes all the width left
 * after the fixed parts, so the trailing content keeps its space and a long title is the part that
 * gets cut.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 页头：左侧返回（[onBack]）或关闭（[onClose]）、标题、右侧操作槽（[trailing]/[action]，
 * 也可作尾随 lambda）。[sticky] 的页头在内容上方固定，底部带分隔线。
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    sticky: Boolean = false,
    onClose: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth().background(AppColors.bg)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back wins over close: if both callbacks are given, only the arrow is shown and
            // onClose gets no button. With neither, a 12dp spacer keeps the title off the edge.
            when {
                onBack != null -> IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.ink)
                }
                onClose != null -> IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, "关闭", tint = AppColors.ink)
                }
                else -> Spacer(Modifier.width(12.dp))
            }
            Text(
                title,
                Modifier.weight(1f).semantics { heading() },
                color = AppColors.ink,
                style = WtType.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // trailing is preferred over action. If both are null the Box is empty and only its
            // 4dp end padding remains.
            Box(Modifier.padding(end = 4.dp)) { (trailing ?: action)?.invoke() }
        }
        // Only sticky headers get the 0.5dp line under the bar. It is drawn outside the Row, below
        // the 52dp area.
        if (sticky) HorizontalDivider(color = AppColors.line, thickness = 0.5.dp)
    }
}

/**
 * 顶层页（无返回）的大标题页头：[large] 时标题用页标题字号，右侧放 [action]。
 */
@Composable
fun ScreenHeader(title: String, modifier: Modifier, large: Boolean, action: (@Composable () -> Unit)? = null) {
    Row(
        modifier.fillMaxWidth().background(AppColors.bg).heightIn(min = 52.dp).padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No overflow is set here, unlike the first overload, so a long title is clipped at the
        // width that weight(1f) leaves instead of ending in an ellipsis.
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            color = AppColors.ink,
            style = if (large) WtType.headline else WtType.title,
            maxLines = 1,
        )
        action?.invoke()
    }
}
