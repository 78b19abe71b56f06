/*
 * Renders one row of a map search or route list: a colored dot, a label column that shows either
 * read-only text or an editable field, and optional controls on the right. The function keeps no
 * state; the caller sets every visual state through flags and receives taps through onClick,
 * onClose and the composable slots. Parameters interact: contentDescription only applies when
 * input is null, trailing wins over onClose, and end removes the vertical padding.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.PointDot
import cn.galnevia.app.ui.theme.AppColors

/**
 * 线路两端与途经点使用的圆点尺寸：两端 11.dp，途经点 9.dp。
 */

/**
 * 单行 Composable：圆点 + 文本列（可带第二行）+ 可选的尾部内容或清除按钮。
 *
 * - [dotActive] —— 圆点的激活态。
 * - [strong]    —— 为真时主文字用 ink 颜色、否则用 sub。
 * - [highlighted] —— 整行淡背景 + 主文字加粗。
 * - [onClose] / [trailing] —— 二选一：要么就给个 × 清除按钮，要么给个自定义尾巴。
 *   两者都给时优先 [trailing]。
 * - [subtitle] —— 行内第二行；不给就是单行。
 * - [contentDescription] —— TalkBack 用的整体可读描述（仅在没有 [input] 时生效）。
 */
@Composable
fun SlotRow(
    dotColor: Color,
    text: String,
    dotActive: Boolean = false,
    strong: Boolean,
    highlighted: Boolean,
    onClick: (() -> Unit)?,
    onClose: (() -> Unit)?,
    closeIcon: ImageVector = Icons.Filled.Close,
    closeTint: Color = AppColors.sub,
    clearLabel: String = "清除",
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    contentDescription: String? = null,
    dotSize: Dp = VIA_DOT,
    minHeight: Dp = 48.dp,
    maxLines: Int = 1,
    subtitleColor: Color = AppColors.sub,
    // 渲染在文本列下方、与标签列同宽的内容。
    bottom: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    // 给出时用 RowInputField 取代 [text] 的显示。
    input: RowInput? = null,
    // 渲染在最右侧，排在 [trailing] / [onClose] 之后；给了它时行不再加上下内边距。
    end: (@Composable () -> Unit)? = null,
) {
    // The background comes before clickable and padding in the chain, so the highlight tint and
    // the touch area cover the whole padded row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (highlighted) AppColors.brand.copy(alpha = 0.06f) else Color.Transparent)
            .let { if (contentDescription != null && input == null) it.semantics { this.contentDescription = contentDescription } else it }
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .heightIn(min = minHeight)
            .padding(
                vertical = when {
                    // The first matching case wins. At default font scale, a single 20sp line plus
                    // 12dp above and below gives 44, so minHeight 48 still sets the height. A
                    // subtitle row gives 20+2+16 plus 18, which is 56.
                    end != null -> 0.dp
                    subtitle != null -> 9.dp
                    else -> 12.dp
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot box is always ENDPOINT_DOT wide, whatever dotSize is, so dots of different sizes
        // stay centered on one vertical line across rows.
        Box(Modifier.width(ENDPOINT_DOT), contentAlignment = Alignment.Center) {
            PointDot(dotColor, dotSize, bordered = dotActive)
        }
        Spacer(Modifier.size(10.dp))
        // With weight(1f), the label column takes the space left after the dot and the right-side
        // parts, so long labels ellipsize instead of pushing the buttons out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // This inner column holds only the labels, so bottom content stays outside the
            // semantics clearing below.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = if (contentDescription != null && input == null) {
                    // The children are cleared so TalkBack reads only the description set on the
                    // Row, not the label texts again.
                    Modifier.clearAndSetSemantics { }
                } else {
                    Modifier
                },
            ) {
                if (input != null) {
                    RowInputField(input)
                } else {
                    // The main label is always capped at one line; maxLines only limits the
                    // subtitle.
                    Text(
                        text = text,
                        color = if (strong) AppColors.ink else AppColors.sub,
                        fontSize = 15.sp,
                        fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Normal,
                        lineHeight = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = subtitleColor,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = maxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // bottom sits inside the weighted column, so it shares the labels' width.
            bottom?.invoke()
        }
        when {
            // trailing is checked first, so the close button is hidden when both are given.
            trailing != null -> {
                Spacer(Modifier.size(6.dp))
                trailing()
            }
            onClose != null -> IconButton(
                onClick = onClose,
                modifier = Modifier.size(32.dp),
            ) {
                // clearLabel serves as the icon's spoken description.
                Icon(closeIcon, clearLabel, tint = closeTint, modifier = Modifier.size(18.dp))
            }
        }
        // end is placed last, whether trailing, onClose or neither was shown.
        end?.invoke()
    }
}
