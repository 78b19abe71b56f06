package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** The consent note shown on an ON sharing row — `null` when OFF draws nothing. */
fun sharingRowFootnote(on: Boolean, consentRemembered: Boolean): String? {
    // Only the on state carries a footnote. Which note it shows depends on whether consent is
    // remembered.
    if (!on) return null
    return if (consentRemembered) "自动开启可在「我的 › 设置 › 隐私与权限」里关掉" else "再次开启需要重新阅读告知"
}

/** The toggle row's sub line — one string, every sharing state. */
fun sharingRowSub(
    presence: RallySharingPresence,
    detached: Boolean,
    visibilityNote: String?,
    autoOpened: Boolean = false,
): String {
    val on = presence is RallySharingPresence.Sharing
    // Checked before the visibility note, so a detached rider who is still sharing never sees who
    // can see them. Being detached while not sharing falls through to the other states.
    if (detached && on) return "共享还开着(用来判断你有没有骑回路线),但这期间你和队友互相看不到位置。"
    // StopPending and Interrupted are tested before the on branch. Neither counts as on, so
    // without these lines both would fall through to the fully-off sentence.
    if (presence is RallySharingPresence.StopPending) return "已停止上报,服务器上最后一个点会在网络恢复后删除"
    if (presence is RallySharingPresence.Interrupted) return "服务端还认为你在共享,而这台手机没在发 —— 见上方提示"
    // Visibility trumps auto-open: the user is told who can see them, auto-opened or not.
    if (on) return visibilityNote ?: if (autoOpened) "已按你的设置自动开启 · 可随时停止" else "队友能看到你的位置,你也能看到他们"
    return "现在你看不到任何人的位置,也没有人能看到你。"
}

/**
 * The sharing row in the action bar: the sharing state beside a start/stop text button.
 * The sharing identity lives in one subtitle line ([sharingRowSub]).
 */
@Composable
fun RallySharingRow(
    presence: RallySharingPresence,
    detached: Boolean = false,
    visibilityNote: String? = null,
    autoOpened: Boolean = false,
    consentRemembered: Boolean = false,
    starting: Boolean = false,
    // When Interrupted with an expired session, the button leads to sign-in instead of resuming.
    needLogin: Boolean = false,
    enabled: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // Only Sharing counts as on. StopPending and Interrupted take the start action and get no
    // footnote.
    val on = presence is RallySharingPresence.Sharing
    // The label names what the button does, not the stored state.
    val (label, action) = when {
        on -> "停止" to onStop
        // Interrupted still calls onStart; needLogin changes only the label.
        presence is RallySharingPresence.Interrupted -> (if (needLogin) "去登录" else "恢复") to onStart
        else -> (if (starting) "正在开启…" else "开启") to onStart
    }
    // Disabled while starting, as well as when not enabled.
    val keyEnabled = enabled && !starting
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AppColors.card) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width left after the button, so long sub lines
            // wrap instead of squeezing the button below its minimum size.
            Column(Modifier.weight(1f).padding(vertical = 6.dp),
                horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("位置共享", color = AppColors.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(sharingRowSub(presence, detached, visibilityNote, autoOpened),
                    color = AppColors.sub, fontSize = 12.sp)
                sharingRowFootnote(on, consentRemembered)?.let { Text(it, color = AppColors.sub, fontSize = 11.sp) }
            }
            Spacer(Modifier.size(8.dp))
            // 44dp minimum touch target.
            TextButton(onClick = action, enabled = keyEnabled,
                modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 56.dp),
            ) {
                // The label colour follows keyEnabled, so a disabled button, including one that is
                // still starting, greys out to the sub colour.
                Text(label, color = if (keyEnabled) AppColors.road else AppColors.sub,
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
        }
    }
}

private fun setSecondsLeftElapsed(second: MutableIntState, elapsed: Int) {
    second.intValue = elapsed
}

private fun setSecondsLeft(second: MutableIntState, last: Int) {
    second.intValue = last
}
