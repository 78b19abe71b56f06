/*
 * Builds the gate sheet's bottom action stack from the verdict's banned and blocked flags and
 * MotoGateCopy.secondary, laying buttons out 10 dp apart in one padded Column; each button only
 * calls the handler passed in.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.nav.MotoGateCopy.Secondary

/** The action stack pinned to the bottom bar of the gate sheet. */
internal fun MotoGateSheetButtons(
    verdict: GateVerdict,
    onAppeal: () -> Unit,
    onUpgrade: () -> Unit,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
    onLogin: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Banned is checked before blocked, so a verdict with both flags shows only the appeal
        // button.
        when {
            verdict.banned -> WildPrimaryButton("申诉", onAppeal)
            verdict.blocked -> {
                val secondary = MotoGateCopy.secondary(verdict)
                // When blocked, only an Upgrade secondary becomes the primary action; any other
                // secondary collapses to a single dismiss button.
                if (secondary is Secondary.Upgrade) {
                    WildPrimaryButton(secondary.label, onUpgrade)
                    WildSecondaryButton("知道了", onDismiss)
                } else {
                    WildPrimaryButton("知道了", onDismiss)
                }
            }
            else -> {
                // Neither banned nor blocked: continuing is always primary, with at most one
                // secondary beneath it.
                WildPrimaryButton("继续导航", onContinue)
                when (val secondary = MotoGateCopy.secondary(verdict)) {
                    is Secondary.Upgrade -> WildSecondaryButton(secondary.label, onUpgrade)
                    Secondary.Login -> WildSecondaryButton("登录", onLogin)
                    Secondary.Appeal -> WildSecondaryButton("申诉", onAppeal)
                    // Without a secondary, the continue button stands alone.
                    null -> Unit
                }
            }
        }
    }
}
