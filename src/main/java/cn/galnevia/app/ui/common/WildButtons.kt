/*
 * Defines the app's button set on Material 3 buttons: a full-width filled primary button, an
 * outlined secondary button, a red destructive variant built on the secondary one, and a compact
 * filled button with an optional spinner. Primary and secondary share the rounded shape and the
 * label layout. They also resolve their minimum height from the same alias parameters. The
 * two-argument overloads let a call site give only text plus a trailing click lambda.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 按钮默认高度。 */
private val BUTTON_HEIGHT = 52.dp

/**
 * Shared by every button in this file, so they all have the same 12dp corners.
 */
private val buttonShape = RoundedCornerShape(12.dp)

/** 按钮的文字 + 可选图标 + 可选副标。 */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?, sub: String?, subColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 18dp icon sits beside the whole text column, so with a subtitle it is centered
        // against both lines.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.size(6.dp))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, style = WtType.action, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            // The subtitle is left out when null or blank. The main text takes the button's
            // content color, while the subtitle uses subColor.
            if (!sub.isNullOrBlank()) Text(sub, style = WtType.micro, color = subColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * 主按钮：品牌绿实底白字，默认占满宽、高 52dp。[color] 换底色（如结束骑行用危险红），
 * [sub] 为按钮内第二行小字。文字也可由 [label]/[title] 给出，高度也可由
 * [min]/[minHeight]/[h]（dp 数值）给出，图标也可由 [leadingIcon] 给出。
 */
@Composable
fun WildPrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = BUTTON_HEIGHT,
    icon: ImageVector? = null,
    color: Color = AppColors.brand,
    sub: String? = null,
    label: String? = null,
    title: String? = null,
    min: Dp? = null,
    minHeight: Dp? = null,
    h: Float? = null,
    leadingIcon: ImageVector? = null,
) {
    // Minimum height is resolved as min, then minHeight, then h in dp, then height, so h = 44f
    // with no min gives 44dp. Because it is a minimum, a two-line label can make the button
    // taller. The label is resolved as label, then title, then text. leadingIcon wins over icon.
    // When disabled, the button keeps its own color at 35% alpha.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = min ?: minHeight ?: h?.dp ?: height),
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = color, contentColor = Color.White,
            disabledContainerColor = color.copy(alpha = 0.35f), disabledContentColor = Color.White.copy(alpha = 0.85f),
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
    ) { ButtonLabel(label ?: title ?: text, leadingIcon ?: icon, sub, Color.White.copy(alpha = 0.85f)) }
}

/** 只有文字和点击的写法，点击可写成尾随 lambda。 */
@Composable
fun WildPrimaryButton(text: String, onClick: () -> Unit) = WildPrimaryButton(text, onClick, Modifier)

/**
 * 次按钮：白底品牌绿描边绿字，尺寸与 [WildPrimaryButton] 相同。
 */
@Composable
fun WildSecondaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = BUTTON_HEIGHT,
    icon: ImageVector? = null,
    color: Color = AppColors.brand,
    label: String? = null,
    title: String? = null,
    min: Dp? = null,
    minHeight: Dp? = null,
    h: Float? = null,
) {
    // Follows the same height and label rules as the primary button, but it shows no subtitle and
    // has no leadingIcon. The text and border follow color, and the border falls back to the line
    // color when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = min ?: minHeight ?: h?.dp ?: height),
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = AppColors.card, contentColor = color, disabledContentColor = color.copy(alpha = 0.4f),
        ),
        border = BorderStroke(1.dp, if (enabled) color.copy(alpha = 0.6f) else AppColors.line),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
    ) { ButtonLabel(label ?: title ?: text, icon, null, color) }
}

/** 只有文字和点击的写法，点击可写成尾随 lambda。 */
@Composable
fun WildSecondaryButton(text: String, onClick: () -> Unit) = WildSecondaryButton(text, onClick, Modifier)

/** 危险操作按钮：危险红描边红字（退出、解散等）。 */
@Composable
fun WildDestructiveButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = BUTTON_HEIGHT,
) = WildSecondaryButton(title, onClick, modifier, enabled, height, color = AppColors.danger)

/** [WtButton] 的样式。 */
enum class WtButtonKind { PRIMARY }

/**
 * 紧凑按钮（随内容宽）：[loading] 时文字前加转圈。
 */
@Composable
fun WtButton(
    text: String,
    kind: WtButtonKind = WtButtonKind.PRIMARY,
    height: Dp = 40.dp,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // Unlike the wide buttons it only wraps its content. The vertical content padding is 0, so the
    // 40dp default height comes from heightIn alone.
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = height),
        enabled = enabled,
        shape = buttonShape,
        colors = when (kind) {
            // PRIMARY is the only kind, so this single branch makes the when exhaustive.
            WtButtonKind.PRIMARY -> ButtonDefaults.buttonColors(
                containerColor = AppColors.brand, contentColor = Color.White,
                disabledContainerColor = AppColors.brand.copy(alpha = 0.35f), disabledContentColor = Color.White.copy(alpha = 0.85f),
            )
        },
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
    ) {
        // loading only adds a 14dp spinner and a 6dp gap before the text. Clicks are still
        // accepted unless enabled is false.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.size(6.dp))
        }
        Text(text, style = WtType.sub.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}
