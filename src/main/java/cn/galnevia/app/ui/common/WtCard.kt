/*
 * Provides the standard card, a Material 3 Surface with a rounded shape, a border and an optional
 * 1dp shadow around a padded full-width Column. Each group of alias parameters for background,
 * border color and shadow is resolved into one value. A second overload takes padding as a plain
 * Int and forwards it as dp.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 卡片默认圆角（dp）。 */
private const val CARD_RADIUS = 14

/** 卡片默认形状，供裁剪 / 按钮与卡片对齐。 */
val wtCardShape: Shape = RoundedCornerShape(CARD_RADIUS.dp)

/**
 * 白底圆角卡片：内容竖排，默认 16dp 内边距、浅描边与 1dp 阴影。
 *
 * [color] 底色（[background]/[tint]/[containerColor]/[container] 同义），[borderColor] 描边色
 * （[stroke]/[border] 同义，null 取分隔线色），[shadow]/[elevated] 为 false 时不投影；
 * 给了 [onClick] 时整卡可点。
 */
@Composable
fun WtCard(
    modifier: Modifier = Modifier,
    color: Color = AppColors.card,
    radius: Int = CARD_RADIUS,
    borderColor: Color? = null,
    borderWidth: Int = 1,
    padding: Dp = 16.dp,
    shape: Shape? = null,
    shadow: Boolean = true,
    onClick: (() -> Unit)? = null,
    background: Color? = null,
    tint: Color? = null,
    containerColor: Color? = null,
    container: Color? = null,
    stroke: Color? = null,
    border: Color? = null,
    elevated: Boolean? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background aliases are checked in the order background, tint, containerColor, container,
    // then color, and the first non-null one wins.
    val bg = background ?: tint ?: containerColor ?: container ?: color
    // Border color is resolved as stroke, then border, then borderColor, then the line color. A
    // border is always passed, at borderWidth dp.
    val edge = BorderStroke(borderWidth.dp, stroke ?: border ?: borderColor ?: AppColors.line)
    val cardShape = shape ?: RoundedCornerShape(radius.dp)
    // When elevated is set it overrides shadow, so elevated = false with shadow = true gives 0dp.
    val lift = if (elevated ?: shadow) 1.dp else 0.dp
    val body: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(padding), content = content)
    }
    // Only the clickable Surface overload receives onClick. Without a callback the card is a plain
    // Surface and not a click target.
    if (onClick != null) {
        Surface(onClick, modifier, shape = cardShape, color = bg, shadowElevation = lift, border = edge, content = body)
    } else {
        Surface(modifier, shape = cardShape, color = bg, shadowElevation = lift, border = edge, content = body)
    }
}

/** [padding] 以 dp 数值给出的写法。 */
@Composable
fun WtCard(
    modifier: Modifier = Modifier,
    color: Color = AppColors.card,
    radius: Int = CARD_RADIUS,
    padding: Int,
    shape: Shape? = null,
    shadow: Boolean = true,
    background: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) = WtCard(modifier, color, radius, padding = padding.dp, shape = shape, shadow = shadow, background = background, content = content)
