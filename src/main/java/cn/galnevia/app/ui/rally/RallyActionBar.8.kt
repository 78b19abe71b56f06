/*
 * Shows a stateless Material 3 confirmation dialog that reports the user's choice only through
 * onConfirm and onDismiss.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

// Dialog confirming that the rally's end point moves to the user's current position;
// when changesLeft is known, it also says how many end-point changes remain.

@Composable
fun RallyFinalEndConfirm(
    changesLeft: Int?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses and outside taps call onDismiss, just like the dismiss button. The dialog keeps
    // no visibility state, so the caller must stop composing it from both callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("确认集结", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("先不用") } },
        title = { Text("把终点改成你这里?") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "队友会收到播报:终点改到你现在的位置。他们的导航目的地跟着换," +
                        "但正在跑的那一段不会被重算 —— 要不要改去新终点,由他们自己决定。",
                    color = AppColors.ink,
                    fontSize = 14.sp,
                )
                // A null changesLeft leaves out the remaining-changes line entirely.
                if (changesLeft != null) {
                    // changesLeft counts the changes before this press, so the message shows
                    // changesLeft - 1. With 3 it says 2 more are allowed. With 1, 0 or any smaller
                    // value it says this is the last change.
                    Text(
                        if (changesLeft > 1) "按下之后,这次集结还能再改 ${changesLeft - 1} 次终点。"
                        else "这是最后一次,定完就不能再改了。",
                        color = AppColors.warnDeep, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
    )
}
