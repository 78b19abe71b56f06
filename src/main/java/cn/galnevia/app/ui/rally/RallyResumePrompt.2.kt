/*
 * Shows a dialog while RallyResumePrompt has a pending entry, offering to resume sharing, stop it
 * at once, or just dismiss. The stillHolds check only gates the first showing; once composed, the
 * dialog stays until a button or an outside tap dismisses it.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * 名册仍显示共享中、但本机未在上报位置时弹出的对话框。
 */
@Composable
fun RallyResumeDialog(onOpenRally: (rideId: String) -> Unit) {
    // With nothing pending, nothing is drawn.
    val display = RallyResumePrompt.pending ?: return
    // 对话框尚未显示过,且不在停止中、挂起状态也已不成立时,直接清掉提示。
    var eligible by remember(display) { mutableStateOf(false) }
    // Keeping the dialog while stopping lets the stop request finish on screen.
    if (!eligible && !RallyResumePrompt.stopping && !RallyResumePrompt.stillHolds(display)) {
        // Dismissal runs as an effect, so prompt state is not changed during composition.
        LaunchedEffect(display) { RallyResumePrompt.dismiss() }
        return
    }
    // Set only after a successful composition, so later stillHolds changes do not close the
    // dialog.
    SideEffect { eligible = true }
    // A null title falls back to a generic team phrase.
    val who = display.title?.let { "《$it》" } ?: "一支队伍"
    AlertDialog(
        onDismissRequest = { RallyResumePrompt.dismiss() },
        title = { Text("名册显示共享中") },
        text = {
            Text(
                "你在${who}的名册里仍显示为共享中,但野径没有在上报位置,队友看到的是你最后一个位置。"
            )
        },
        confirmButton = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top
            ) {
                // Opens the rally before clearing the prompt, using the rideId already captured.
                TextButton(
                    onClick = {
                        onOpenRally(display.rideId)
                        RallyResumePrompt.dismiss()
                    }
                ) { Text("恢复共享") }
                // Does not dismiss by itself, and is disabled while stopping.
                TextButton(
                    onClick = { RallyResumePrompt.stopSharingNow() },
                    enabled = !RallyResumePrompt.stopping
                ) { Text("马上停止共享") }
                // Does the same as tapping outside the dialog.
                TextButton(onClick = { RallyResumePrompt.dismiss() }) { Text("知道了") }
            }
        }
    )
}
