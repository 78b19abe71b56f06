/*
 * Draws a circular map button: a clickable, card-coloured circle with an unbounded ripple, a
 * shadow and a thin border, with its content centred inside. The icon overload passes a 20dp
 * tinted, optionally rotated icon into the content overload, which does all sizing, clicking and
 * semantics. The size comes from a composition local, so a parent can resize every button below it
 * at once. Accessibility uses one of two paths: the caller's semanticsBlock replaces all
 * semantics, or desc becomes the content description.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.theme.AppColors

/** 地图圆形按钮的统一尺寸，便于统一调整。 */
val LocalMapRoundButtonSize = compositionLocalOf { 46.dp }

/**
 * Passes everything except icon, tint and rotation straight to the content overload, so click,
 * size and semantics behave the same in both. iconRotation is in degrees, as Modifier.rotate
 * expects.
 */
@Composable
fun MapRoundButton(
	icon: ImageVector,
	desc: String,
	tint: Color,
	modifier: Modifier = Modifier,
	iconRotation: Float = 0f,
	onClickLabel: String? = null,
	semanticsBlock: (SemanticsPropertyReceiver.() -> Unit)? = null,
	onClick: () -> Unit,
) {
	MapRoundButton(
		desc = desc,
		modifier = modifier,
		onClickLabel = onClickLabel,
		semanticsBlock = semanticsBlock,
		onClick = onClick,
	) {
		Icon(
			imageVector = icon,
			contentDescription = null,  // 描述由外层按钮的语义接管，避免重复朗读
			modifier = Modifier
				.size(20.dp)
				.rotate(iconRotation),  // 旋转中心为 layer 中心，正好就是圆心
			tint = tint,
		)
	}
}

@Composable
fun MapRoundButton(
	desc: String,
	modifier: Modifier = Modifier,
	onClickLabel: String? = null,
	semanticsBlock: (SemanticsPropertyReceiver.() -> Unit)? = null,
	onClick: () -> Unit,
	content: @Composable () -> Unit,
) {
	// With the default 46.dp, the ripple radius below is 23.dp, which reaches exactly to the
	// circle's edge.
	val size = LocalMapRoundButtonSize.current
	// 给 clickable 显式提供一个 MutableInteractionSource，供 ripple 订阅按压状态。
	val source = remember { MutableInteractionSource() }
	// The caller's modifier comes first in the chain, so any padding it adds lies outside the
	// sized, clickable area.
	val clickableModifier = modifier
		.size(size)
		.clickable(
			interactionSource = source,
			indication = ripple(bounded = false, radius = size / 2),  // unbounded ripple，半径为按钮半径
			onClickLabel = onClickLabel,      // click action 的名称
			onClick = onClick,
		)
	// A11y：按钮内部 Icon 自身一律不挂 contentDescription（避免与按钮描述双读）。
	// 调用方用 semanticsBlock 显式给语义（clearAndSetSemantics）；省略时，按 desc 走 semantics { contentDescription = desc }。
	// 注意：Modifier 不能 remember（它不实现 equals），我们 remember 的是 block 这个 lambda。
	val semanticsModifier = if (semanticsBlock != null) {
		// In this branch desc is not used, so the block must set its own contentDescription if the
		// button should be announced.
		clickableModifier.clearAndSetSemantics(semanticsBlock)
	} else {
		// Keyed on desc, so a new lambda is built only when the description text changes.
		val block: SemanticsPropertyReceiver.() -> Unit = remember(desc) { { contentDescription = desc } }
		clickableModifier.semantics(mergeDescendants = false, properties = block)
	}
	Surface(
		// tonalElevation = 0：避免 M3 Surface 按 tonalElevation 把背景与 primary 混色。
		modifier = semanticsModifier,
		shape = CircleShape,
		color = AppColors.card,
		tonalElevation = 0.dp,
		shadowElevation = 3.dp,
		border = BorderStroke(0.5.dp, AppColors.line.copy(alpha = 0.6f)),
	) {
		// Fills the whole Surface and centres the content.
		Box(
			modifier = Modifier.fillMaxSize().background(AppColors.card, CircleShape),
			contentAlignment = Alignment.Center,
		) {
			content()
		}
	}
}
