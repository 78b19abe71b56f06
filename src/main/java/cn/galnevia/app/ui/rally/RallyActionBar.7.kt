/*
 * Shows a modal dialog asking the user to confirm a rally departure, with its buttons passing
 * straight to the caller's callbacks. With a meeting point, the body is a headline that RallyCopy
 * builds from the tally plus fixed guidance text. Without one, it is a RallyCopy message built
 * from the tally's unshared count. A bold warning line follows when the user is unjudged or away.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.MeetTally
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun RallyDepartConfirm(
    iAmAway: Boolean,
    iAmUnjudged: Boolean = false,
    runButton: String? = null,
    tally: MeetTally,
    hasMeet: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog calls onDismiss, just as Cancel does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("发车") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("确认发车?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hasMeet) {
                    // The headline line is left out when RallyCopy returns null.
                    RallyCopy.departConfirmHead(tally)?.let {
                        Text(it, fontSize = 14.sp, color = AppColors.ink)
                    }
                }
                // 有集合点才有可跟上的队;否则说明未共享位置的人
                val body = if (hasMeet) {
                    "已到集合点的人会自动进入导航;共享着位置却没到的人会收到「跟上还是退出」,不选的话 10 分钟后自动退出队伍。"
                } else RallyCopy.departConfirmBodyNoMeet(tally.unshared)
                Text(body, fontSize = 14.sp, color = AppColors.ink)
                // 自己尚未判定或不在集合点时,额外提醒
                val recovery = when {
                    // Unjudged is checked before away, so when both flags are true only the
                    // unjudged warning shows.
                    iAmUnjudged -> RallyCopy.departUnjudged(runButton)
                    iAmAway ->
                        "注意:你现在不在集合点 —— 开跑后你自己也会被算成「没到的人」,要在这一页选跟上还是退出。"
                    else -> null
                }
                if (recovery != null) {
                    Text(recovery, fontSize = 13.sp, color = AppColors.warnDeep, fontWeight = FontWeight.SemiBold)
                }
            }
        },
    )
}
