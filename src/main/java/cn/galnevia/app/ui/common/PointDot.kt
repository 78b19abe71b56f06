/*
 * Draws round track-point markers: a circle of caller-given size filled with a caller-given color,
 * with an optional 1dp outline in AppColors.pointEndEdge. EndPointDot fixes the fill to
 * AppColors.pointEnd.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.theme.AppColors

/**
 * 轨迹点打点标识。
 *
 *  · [EndPointDot] = 终点（带描边）
 *  · [PointDot]    = 通用圆点，颜色由调用方指定
 *
 * 纯 UI 原语，不依赖任何业务状态；颜色走 [AppColors]，尺寸由调用方传入。
 */

/** 填充圆点：背景色 [color] + 圆形 + 尺寸 [size] + 可选描边 [bordered]。 */
@Composable
fun PointDot(
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
    bordered: Boolean = false,
) {
    // size comes before background and border, so both paint within the given diameter; when
    // bordered is false, then(Modifier) leaves the chain unchanged.
    Box(
        modifier = modifier
            .size(size)
            .background(color, CircleShape)
            .then(if (bordered) Modifier.border(1.dp, AppColors.pointEndEdge, CircleShape) else Modifier),
    )
}

/** 终点打点 —— 统一带描边。 */
@Composable
fun EndPointDot(size: Dp, modifier: Modifier = Modifier) {
    PointDot(AppColors.pointEnd, size, modifier, bordered = true)
}
