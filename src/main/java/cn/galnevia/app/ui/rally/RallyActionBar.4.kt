package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors

/** The countdown line shown under a decision. PENDING has no line without a remaining time
 *  and its copy depends on whether the owner is the one pending; the ARRIVE / TRANSFER lines
 *  don't branch on owner. */
fun decisionLine(kind: DecisionKind, left: Int?, ownerPending: Boolean = false): String? = when (kind) {
    // ARRIVE has no expired branch, so a left of 0 or less still reads as a countdown built from
    // that value.
    DecisionKind.ARRIVE -> decisionClock(left ?: 0) + "后自动确认 —— 你可以先去戴头盔"
    // Only a known left of 0 or less counts as expired; a null left still shows the running form,
    // with a clock built from 0.
    DecisionKind.TRANSFER -> if (left != null && left <= 0) "这份邀请已经过期了 —— 队伍还在原发起人手里"
        else "还剩 ${decisionClock(left ?: 0)} —— 到点这份邀请自动作废"
    DecisionKind.PENDING -> when {
        // PENDING with no remaining time gets no line at all, unlike ARRIVE and TRANSFER.
        left == null -> null
        left <= 0 -> RallyCopy.pendingExpired(ownerPending)
        else -> RallyCopy.pendingCountdown(decisionClock(left), ownerPending)
    }
}

/** ARRIVE + TRANSFER share the brand colour; PENDING turns to the danger colour under a
 *  minute left and otherwise uses the warn colour. */
fun decisionLineColor(kind: DecisionKind, left: Int?): androidx.compose.ui.graphics.Color = when (kind) {
    DecisionKind.ARRIVE, DecisionKind.TRANSFER -> AppColors.brand
    // A null left keeps the warn colour. For example, 59 turns to danger and 60 stays warn.
    DecisionKind.PENDING -> if (left != null && left < 60) AppColors.dangerDeep else AppColors.warnDeep
}

/** Compact form of [decisionLine] without the trailing explanation. */
fun decisionShortLine(kind: DecisionKind, left: Int?): String? = when (kind) {
    DecisionKind.ARRIVE -> decisionClock(left ?: 0) + "后自动确认"
    DecisionKind.TRANSFER -> if (left != null && left <= 0) "这份邀请已经过期了" else "还剩 ${decisionClock(left ?: 0)}"
    DecisionKind.PENDING -> when {
        left == null -> null
        // The short form has no owner branch, so PENDING copy here is the same for owner and
        // others.
        left <= 0 -> "时间到了"
        else -> "还剩 ${decisionClock(left)}"
    }
}

/** Primary (accept) button + a demoted secondary text action, so accept is the clear answer
 *  and the reject is available but low-prominence. */
@Composable
internal fun DecisionButtons(
    primary: String, secondary: String, secondaryA11y: String, enabled: Boolean,
    onPrimary: () -> Unit, onSecondary: () -> Unit,
) = ButtonPair(
    PairButton(primary, onTopWhenStacked = true, content = { m ->
        WildPrimaryButton(primary, onPrimary, m, enabled)
    }),
    PairButton(
        secondary,
        textStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        hPadding = 8.dp,
        weight = 0.45f,
        content = { m ->
            Row(
                modifier = m.heightIn(min = 52.dp).background(
                    color = AppColors.sub.copy(alpha = if (enabled) 0.09f else 0.05f),
                    shape = RoundedCornerShape(12.dp),
                ).then(if (enabled) Modifier.clickable(onClick = onSecondary) else Modifier)
                    .semantics {
                        // The role is set here because the click handler is dropped when disabled,
                        // and the row must still read as a button.
                        role = Role.Button
                        contentDescription = secondaryA11y
                        // The disabled state is exposed so assistive tech announces it, rather
                        // than a button that silently does nothing.
                        if (!enabled) disabled()
                    },
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    secondary,
                    color = if (enabled) AppColors.sub else AppColors.sub.copy(alpha = 0.6f),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        },
    ),
    10.dp,
)

@Composable
internal fun DecisionTitle(s: String) = Text(s, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)

@Composable
internal fun DecisionNote(s: String, color: androidx.compose.ui.graphics.Color = AppColors.sub) = Text(s, color = color, fontSize = 13.sp, lineHeight = 18.sp)
