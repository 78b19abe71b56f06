/*
 * Renders the bottom action area of the arrival summary. A check-in block comes first, then the
 * share or finish buttons. The caller owns every MutableState passed in, and this composable reads
 * and writes them in place. The int phase drives the check-in block: 1 means in progress, 2 shows
 * the route card, and 3 with a message shows the failure text. A tap launches performCheckin in
 * the given scope, which reports phase, failure text and login loss back through callbacks.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ArrivalSummaryBottomBar(
    arrived: Boolean,
    checkinRid: String?,
    onLogin: (() -> Unit)?,
    scope: CoroutineScope,
    canShareCard: Boolean,
    checkinCta: Boolean,
    leave: () -> Unit,
    phase: MutableIntState,
    checkinRouteTitle: String,
    needLogin: MutableState<Boolean>,
    failMsg: MutableState<String?>,
    sharing: MutableState<Boolean>,
) {
    // Delegates over the caller's holders, so assignments below write straight into the caller's
    // state and trigger recomposition.
    var phase by phase
    var failMsg by failMsg
    var needLogin by needLogin
    var sharing by sharing
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The check-in block appears only when arrived and with a route id; otherwise only the
        // bottom buttons render.
        if (arrived && checkinRid != null) {
            when {
                // Phase 2 is checked before login, so a finished check-in keeps its route card
                // even if needLogin is set later.
                phase == 2 -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = AppColors.brand.copy(alpha = 0.10f),
                    ) { CheckinRouteContent(checkinRouteTitle = checkinRouteTitle) }
                }
                // needLogin set by a failed check-in overrides the stored login state and drops to
                // the login prompt.
                ProfileStore.isLoggedIn() && !needLogin -> {
                    WildPrimaryButton(
                        text = if (phase == 1) "打卡中…" else "打卡这条路线",
                        onClick = remember(scope, checkinRid) {
                            {
                                // Ignores taps while phase is 1. remember keyed on scope and
                                // checkinRid keeps one lambda across recompositions.
                                if (phase != 1) {
                                    // Setting phase and clearing failMsg before launching updates
                                    // the label at once and hides the previous error.
                                    phase = 1
                                    failMsg = null
                                    scope.launch { performCheckin(checkinRid, { phase = it }, { failMsg = it }, { needLogin = it }) }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = Icons.Filled.Flag,
                    )
                    // The button stays tappable in phase 3, so the user can retry while this text
                    // is shown.
                    if (phase == 3 && failMsg != null) {
                        Text("$failMsg(可回路线详情页再打)", color = AppColors.warn, fontSize = 11.sp,
                            textAlign = TextAlign.Center, lineHeight = 16.sp)
                    }
                }
                else -> {
                    // Lost or once-held login gets the expiry text; a user who never logged in
                    // gets the invitation text.
                    Text(
                        text = if (needLogin || SessionExpiry.everLoggedIn)
                            "登录已过期,重新登录后才能打卡" else "登录后才能打卡,把这条路线计入你的足迹",
                        color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
                    )
                    // With a null onLogin only the text is shown.
                    if (onLogin != null) WildPrimaryButton("去登录", onLogin, Modifier.fillMaxWidth())
                }
            }
        }
        // Sharing wins over checkinCta; checkinCta only switches the finish button between
        // secondary and primary style.
        if (canShareCard) {
            // Tapping share sets sharing to true in the caller's state.
            ButtonPair(
                PairButton("分享骑行成绩", onTopWhenStacked = true, content = { (ArrivalSummaryShareContent(checkinCta) { sharing = true })(it) }),
                PairButton("完成", content = { FinishButtonContent(leave)(it) }),
            )
        } else if (checkinCta) {
            WildSecondaryButton("完成", leave, Modifier.fillMaxWidth(), height = 48.dp)
        } else {
            WildPrimaryButton("完成", leave, Modifier.fillMaxWidth(), height = 48.dp)
        }
    }
}
