/*
 * Renders the start-point row of the map search panel as a SlotRow in one of two modes. With a
 * chosen start name it shows a strong, clearable row. Otherwise it shows a placeholder built from
 * the auto-location model: its title, its subtitle and a trailing spinner, location icon or fix
 * action. At a font scale of 1.5 or more, an action moves from the trailing slot to the row's
 * bottom slot. Taps on the fix action go to onAction, separate from the row's own onClick.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * Default minimum row height; the dense flag swaps in DENSE_ROW_MIN_H for both modes.
 */
private val START_ROW_MIN_H = 60.dp

// 起点行：已选起点时显示可清除的起点名，否则按自动定位状态渲染。
@Composable
fun StartSlotRow(
    /** 已选起点地名。非空时显示可清除的起点行；null 时按 [auto] 渲染未选起点占位态。 */
    startName: String?,
    auto: StartRowModel,
    highlighted: Boolean,
    onClick: () -> Unit,
    onClear: () -> Unit,
    onAction: (StartFixAction) -> Unit,
    /** 行内输入框；默认 null。 */
    input: RowInput? = null,
    /** 行展开时的表体内容；默认 null。 */
    content: @Composable (() -> Unit)? = null,
    /** 紧凑行高（40.dp）；默认 false → 60.dp。 */
    dense: Boolean = false
) {
    // A non-null startName always wins over the auto state, so the auto model is ignored here.
    if (startName != null) {
        // 已选起点，可清除。
        SlotRow(
            dotColor = AppColors.brand,
            text = startName,
            strong = true,
            highlighted = highlighted,
            onClick = onClick,
            onClose = onClear,
            clearLabel = "清除起点",
            contentDescription = "起点," + startName,
            dotSize = ENDPOINT_DOT,
            minHeight = if (dense) DENSE_ROW_MIN_H else START_ROW_MIN_H,
            input = input,
            end = content
        )
        // Without this return the placeholder row would also be composed below the chosen-start
        // row.
        return
    }
    // 未选起点占位态。
    val densityScale = LocalDensity.current.fontScale
    // The 1.5 threshold is inclusive: fontScale 1.5 counts as big, 1.3 does not.
    val bigFont = densityScale >= 1.5f
    // True only when both hold, so a spinner or icon stays in the trailing slot even at large
    // font.
    val isAccessibilityBlock =
        auto.trailing is StartRowModel.Trailing.Action &&
            bigFont
    // When the trailing is not an Action this is null and actionButton composes nothing.
    val actionModel = auto.trailing as? StartRowModel.Trailing.Action
    // 起点修复操作按钮；大字号时靠左对齐且不加水平内边距。
    val actionButton: @Composable () -> Unit = {
        if (actionModel != null) {
            // Padding comes after clickable, so the 8.dp side padding is inside the tap area; with
            // big font it is dropped so the text lines up with the row's left edge.
            val actionTapTarget =
                Modifier
                    .heightIn(min = 32.dp)
                    .clickable(role = Role.Button) {
                        onAction(
                            actionModel.action
                        )
                    }
                    .padding(horizontal = if (bigFont) 0.dp else 8.dp)
            Box(
                actionTapTarget,
                contentAlignment = if (bigFont) Alignment.CenterStart else Alignment.Center
            ) {
                Text(
                    actionModel.action.title,
                    color = AppColors.brand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
    // 大字号且有操作时，操作按钮不放在尾部槽位，改走单独槽位。
    val trailingContent: (@Composable () -> Unit)? =
        if (isAccessibilityBlock) null else (@Composable {
            // This lambda exists only when isAccessibilityBlock is false, so its Action branch
            // covers normal font sizes only.
            when (auto.trailing) {
                StartRowModel.Trailing.Spinner -> {
                    // Spinner and icon sit in a 32.dp box, matching the action's 32.dp minimum
                    // height, so the row keeps the same size as the trailing content changes.
                    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = AppColors.brand,
                            strokeWidth = 2.dp
                        )
                    }
                }

                StartRowModel.Trailing.LocationIcon -> {
                    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Filled.MyLocation,
                            contentDescription = null,
                            tint = AppColors.brand,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                is StartRowModel.Trailing.Action -> actionButton()
            }
        })
    // maxLines example: fontScale 1.2 with alerted true gives 2, and fontScale 1.6 gives 3 whether
    // alerted or not. onClose is null, so the placeholder offers no clear button.
    SlotRow(
        dotColor = AppColors.brand,
        text = auto.title,
        strong = auto.isFact,
        highlighted = highlighted,
        onClick = onClick,
        onClose = null,
        subtitle = auto.subtitle,
        trailing = trailingContent,
        contentDescription = "起点," + auto.title + "," + auto.subtitle,
        dotSize = ENDPOINT_DOT,
        minHeight = if (dense) DENSE_ROW_MIN_H else START_ROW_MIN_H,
        maxLines = if (bigFont) 3 else if (auto.alerted) 2 else 1,
        subtitleColor = if (auto.alerted) AppColors.warnDeep else AppColors.sub,
        bottom = if (isAccessibilityBlock) actionButton else null,
        input = input,
        end = content
    )
}
