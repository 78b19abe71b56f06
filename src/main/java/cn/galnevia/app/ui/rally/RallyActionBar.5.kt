/*
 * Renders a tappable strip for a pending rally decision: a title, an optional countdown line, and
 * icons tinted by the decision kind. The seconds-left value feeds both the short status line and
 * its color, then the whole row is styled and exposed to accessibility as one button. The atTop
 * flag switches between a compact form and a taller form with a leading icon, two title lines and
 * a minimum height.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun RallyDecisionStrip(
    model: DecisionStripModel,
    atTop: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Countdown state is keyed on the decision, so it restarts when the deadline changes
    val left = key(model.kind, model.deadlineIso, model.deadlineMs) {
        // The millisecond deadline wins when present; the ISO string is read only if deadlineMs is
        // null or that branch yields null.
        model.deadlineMs?.let { rememberSecondsLeftElapsed(it) }
            ?: rememberSecondsLeft(model.deadlineIso)
    }
    // A null short line removes the subtitle and leaves the content description as the bare title.
    val short = decisionShortLine(model.kind, left)
    // Pending choices are tinted with the warning color, while arrival and transfer use the brand
    // color.
    val tint = if (model.kind == DecisionKind.PENDING) AppColors.warn else AppColors.brand
    val icon = when (model.kind) {
        DecisionKind.ARRIVE -> Icons.Filled.Place
        DecisionKind.TRANSFER -> Icons.Filled.ManageAccounts
        DecisionKind.PENDING -> Icons.Filled.HourglassBottom
    }
    // This text becomes the label of the accessibility click action, so screen readers announce a
    // different action for the compact form than for the full form.
    val actionLabel = if (atTop) {
        when (model.kind) {
            DecisionKind.ARRIVE -> "回到顶部的到达确认"
            DecisionKind.TRANSFER -> "回到顶部的邀请"
            DecisionKind.PENDING -> "回到顶部的选择"
        }
    } else {
        if (model.kind == DecisionKind.ARRIVE) "退出跟队模式,显示我到了和还没到" else "退出跟队模式,显示接受和拒绝"
    }
    val shape = RoundedCornerShape(14.dp)
    // The 56dp minimum height applies only in the non-top form; the top form sizes to its content.
    val minH = if (atTop) Modifier else Modifier.heightIn(min = 56.dp)
    // Modifier order matters: clip comes before clickable so the ripple stays inside the rounded
    // shape, and clickable comes before padding so the padded area is also tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(minH)
            .clip(shape)
            .background(tint.copy(alpha = 0.10f), shape)
            .border(1.dp, tint.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
            .clearAndSetSemantics {
                role = Role.Button
                // For title "A" and short line "B", the description is "A,B".
                contentDescription = if (short == null) model.title else "${model.title},$short"
                // Returning true reports the action as handled.
                onClick(label = actionLabel) { onClick(); true }
            }
            .padding(
                horizontal = if (atTop) 16.dp else 12.dp,
                vertical = if (atTop) 10.dp else 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The leading icon is shown only in the non-top form, where the extra height leaves room
        // for it.
        if (!atTop) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = model.title,
                color = AppColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
                maxLines = if (atTop) 1 else 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (short != null) {
                // The color is computed from both kind and seconds left, so it can change while
                // the countdown runs.
                ShrinkThenWrapText(
                    text = short,
                    style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    color = decisionLineColor(model.kind, left),
                )
            }
        }
        // The arrow points up in the top form and sideways otherwise; the auto-mirrored icon flips
        // in right-to-left layouts.
        Icon(
            if (atTop) Icons.Filled.KeyboardArrowUp else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = AppColors.sub,
        )
    }
}
