/*
 * Draws one secondary action as a tinted, rounded, clickable row with an icon and a centred title
 * plus optional subtitle. The text and icon colour comes from two inputs: whether the action is
 * active, and whether its kind is a leave or close action. iconOf maps every RallyActionKind to a
 * Material filled icon, and SecondaryLink uses it for the glyph.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Motorcycle
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 次级按钮:淡色圆角底上的「字形 + 标题(可选副标题)」链接;不可用时置灰且不响应点击。
 *  无障碍描述为标题与副标题以「 · 」相连。 */
@Composable
internal fun SecondaryLink(
    button: RallyActionButton,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only LEAVE and CLOSE count as danger, and every other kind uses the brand colour.
    val isDanger = button.kind == RallyActionKind.LEAVE || button.kind == RallyActionKind.CLOSE
    // The inactive branch is checked first, so an inactive LEAVE or CLOSE button still shows grey
    // instead of the danger colour.
    val color = when {
        !active -> AppColors.sub
        isDanger -> AppColors.dangerDeep
        else -> AppColors.brand
    }
    val shape = RoundedCornerShape(12.dp)
    // Background and clickable come before padding, so both the tint and the touch area cover the
    // padded region. When inactive, the empty Modifier keeps the chain without any click handling.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(color.copy(alpha = if (active) 0.09f else 0.05f), shape)
            .then(if (active) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics {
                role = Role.Button
                // listOfNotNull drops a null subtitle, so title "A" alone gives "A", and title "A"
                // with subtitle "B" gives "A · B".
                contentDescription = listOfNotNull(button.title, button.sub)
                    .joinToString(" · ")
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own, because the Row's semantics already describe the
        // whole button.
        Icon(iconOf(button.kind), null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(5.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                button.title,
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                lineHeight = 15.sp,
                textAlign = TextAlign.Center,
            )
            // The subtitle line appears only when sub is non-null. It uses the same colour at 0.78
            // alpha, so it reads a step lighter than the title.
            button.sub?.let { sub ->
                Text(
                    sub,
                    color = color.copy(alpha = 0.78f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    lineHeight = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The when over the enum is exhaustive, so adding a kind won't compile until it has an icon here.
 * NAV_END and CLOSE share the Flag icon.
 */
internal fun iconOf(kind: RallyActionKind): ImageVector = when (kind) {
    RallyActionKind.NAV_MEET -> Icons.Filled.NearMe
    RallyActionKind.NAV_ROUTE -> Icons.Filled.Route
    RallyActionKind.NAV_END -> Icons.Filled.Flag
    RallyActionKind.DEPART -> Icons.Filled.PlayArrow
    RallyActionKind.FOLLOW -> Icons.Filled.FastForward
    RallyActionKind.LEAVE -> Icons.Filled.Logout
    RallyActionKind.CLOSE -> Icons.Filled.Flag
    RallyActionKind.SET_FINAL_END -> Icons.Filled.PushPin
    RallyActionKind.FOLLOW_MODE -> Icons.Filled.Motorcycle
}
