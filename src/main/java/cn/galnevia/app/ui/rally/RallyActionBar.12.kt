/*
 * Turns rally state into an ordered list of action buttons and draws them as a horizontally
 * scrolling bar. buildRallyActionBarPlan gathers flags from the params, asks
 * RallyActionKind.stableRallyActionBar for the main buttons and appends FinalEnd, which it also
 * lists as destructive. RallyActionBar then draws every button except FinalEnd, followed by each
 * destructive action, so FinalEnd appears once, at the end. In wide landscape the bar is narrowed
 * and pushed to the inline end.
 */
package cn.galnevia.app.ui.rally

import android.content.res.Configuration
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/*
 * The Rally screen's bottom action bar: a horizontal row of action buttons built from a [RallyActionBarPlan],
 * with the destructive actions rendered after the others.
 */

data class RallyActionButton(
    val action: RallyActionKind,
    val label: String,
    val primary: Boolean,
)

/**
 * destructive is drawn by RallyActionBar using each kind's destructiveActionBarLabel, not the
 * label of any matching entry in buttons.
 */
data class RallyActionBarPlan(
    val buttons: List<RallyActionButton>,
    val destructive: List<RallyActionKind>,
)

/**
 * Builds the action bar's buttons from the rally state. The final-end action is appended last and is also
 * listed as destructive.
 */
fun buildRallyActionBarPlan(params: RallyActionBarParams): RallyActionBarPlan {
    val read = params.read
    val command = params.command
    val primary = read.primary
    val canSend = params.canSend
    val navActive = params.navigationActive

    /**
     * Navigation is offered when the command asks for it, or when no navigation is running and
     * sending is possible; with navActive false and canSend true it is on even if command.navigate
     * is false.
     */
    val navigate = command.navigate or (!navActive && canSend)
    val stopWayfinding = command.stopWayfinding

    /**
     * CancelRequest is offered only while sending is not possible and the primary's join state is
     * JOIN_REQUESTED; a null primary fails the comparison.
     */
    val waitingExtra = if (!canSend && primary?.joinState == JOIN_REQUESTED) listOf(RallyActionKind.CancelRequest) else emptyList()
    /**
     * Both branches other than the first give null, so extras is CancelRequest or nothing.
     */
    val extras = when {
        waitingExtra.isNotEmpty() -> RallyActionKind.CancelRequest

        primary != null -> null

        else -> null
    }
    // The final-end action is appended after all other buttons.
    val leaveEndDestructive = true
    val buttons = buildList {
        // Each kind returned becomes a primary button labelled with its actionBarLabel, in the
        // order returned.
        RallyActionKind.stableRallyActionBar(canSend, primary != null, extras, true, true, navigate, stopWayfinding).forEach { add(RallyActionButton(it, it.actionBarLabel, true)) }
        // RallyActionBar filters this entry out and draws FinalEnd from destructive instead, so
        // "Leave rally" is not the label shown there.
        if (leaveEndDestructive) add(RallyActionButton(RallyActionKind.FinalEnd, "Leave rally", true))
    }
    return RallyActionBarPlan(buttons = buttons, destructive = if (leaveEndDestructive) listOf(RallyActionKind.FinalEnd) else emptyList(),)
}

// In wide landscape, caps the bar's width and aligns it to the inline end, with clearance on that side.
private fun Modifier.landscapeMaxWidth(rtl: Boolean, wideLandscape: Boolean): Modifier {
    // In portrait, or in landscape below 840dp, the modifier is returned unchanged and the bar
    // keeps full width.
    if (!wideLandscape) return this
    val widthCap = 680.dp
    val microphoneClearance = 120.dp
    val inlineEnd = if (rtl) Alignment.Start else Alignment.End
    val inlinePadding = if (rtl) PaddingValues(start = microphoneClearance) else PaddingValues(end = microphoneClearance)
    // The padding comes after widthIn, so it falls inside the 680dp cap; at most 680 − 120 = 560dp
    // is left for the content.
    return this.wrapContentWidth(inlineEnd).widthIn(max = widthCap).padding(inlinePadding)
}

/**
 * Draws the plan: the non-FinalEnd buttons first, then the destructive ones, each reporting its
 * kind to onAction when clicked.
 */
@Composable
fun RallyActionBar(
    plan: RallyActionBarPlan,
    enabled: Boolean,
    compact: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onAction: (RallyActionKind) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // For example, a 900dp-wide landscape screen counts as wide, while 800dp does not.
    val wideLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp >= 840
    Surface(
        modifier = Modifier.fillMaxWidth().landscapeMaxWidth(LocalLayoutDirection.current == LayoutDirection.Rtl, wideLandscape),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
    ) {
        // Scrolling keeps buttons reachable when the row is wider than the capped or padded width.
        Row(
            modifier =
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // FinalEnd is left out here and rendered with the destructive actions after the other buttons.
            val primaryButtons =
                plan.buttons.filter {
                    it.action != RallyActionKind.FinalEnd
                }
            for (entry in primaryButtons) {
                val action = entry.action
                val label = entry.label

                // Every button follows the single enabled flag; none is enabled or disabled on its
                // own.
                val actionEnabled = enabled

                ActionSurfaceButton(
                    kind = action,
                    label = label,
                    primary = entry.primary,
                    enabled = actionEnabled,
                    compact = compact,
                    disabledDescription = null,
                    onClick = { onAction(action) },
                )
            }
            // Destructive buttons are never primary, which sets them apart from the buttons drawn
            // above.
            for (action in plan.destructive) {
                ActionSurfaceButton(
                    kind = action,
                    label = action.destructiveActionBarLabel,
                    primary = false,
                    enabled = enabled,
                    compact = compact,
                    disabledDescription = null,
                    onClick = { onAction(action) },
                )
            }
        }
    }
}
