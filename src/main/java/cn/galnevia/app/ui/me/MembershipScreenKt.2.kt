/*
 * Shows a dialog where the user types a redeem code. The typed text is uppercased and normalized,
 * and it can be submitted only when the normalized code is 12 characters long, no request is
 * running and no success message is showing. The busy, error, success and login flags live in
 * remembered state holders. Those holders are handed to the submit and dismissUnlessBusy helpers
 * so they can update the dialog from outside this function. Once the login flag is set, the
 * confirm slot offers a login action instead of redeeming.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

@Composable
internal fun RedeemDialog(onDismiss: () -> Unit, onLogin: () -> Unit) {
    var raw by remember { mutableStateOf("") }
    // The holder is kept next to the delegated var because submit and dismissUnlessBusy must write
    // busy through it, while the composable reads it directly.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // An empty success text means no success yet.
    val successState = remember { mutableStateOf("") }
    // This is a read-only delegate, so in this function only submit can change success, through
    // the holder it is given.
    val success by successState
    val needLoginState = remember { mutableStateOf(false) }
    var needLogin by needLoginState
    val scope = rememberCoroutineScope()

    val code = raw.normalizeRedeemCode()
    // This is recomputed on every recomposition. A 12-character code with busy false and empty
    // success gives true, and setting busy or a success message turns it false.
    val canSubmit = !busy && success.isEmpty() && code.length == 12

    // Guards against a second tap before recomposition disables the button; the request and its
    // outcome (success, login needed, error) run in the redeem submit of MembershipScreen.5.
    fun submit() = submit(canSubmit, scope, needLoginState, errorState, busyState, code, onDismiss, successState)

    // Passing the busy holder instead of its value lets the helper read the current in-flight
    // state when the back press or outside tap happens.
    AlertDialog(
        onDismissRequest = { dismissUnlessBusy(onDismiss, busyState) },
        title = { Text("兑换会员", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = raw,
                    onValueChange = {
                        if (!busy && success.isEmpty()) {
                            // Edits are ignored while busy or after a success, so the code that
                            // was sent stays frozen in the field.
                            raw = it.uppercase()
                            // Clearing the error and the login flag on any edit removes a stale
                            // failure message and brings back the redeem button in place of the
                            // login button.
                            error = null
                            needLogin = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("XXXX-XXXX-XXXX") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                // The formatted preview appears only when normalization leaves some characters, so
                // empty or unusable input shows no preview line.
                if (code.isNotEmpty()) {
                    Text(
                        formatRedeemCode(code),
                        color = AppColors.sub,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                error?.let {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Filled.Error, null, modifier = Modifier.size(16.dp), tint = AppColors.warn)
                        Text(it, color = AppColors.ink, fontSize = 13.sp)
                    }
                }
                // The empty string serves as the "no success yet" marker, so it is filtered out
                // here rather than null-checked.
                success.takeIf { it.isNotEmpty() }?.let {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(16.dp), tint = AppColors.brand)
                        Text(it, color = AppColors.ink, fontSize = 13.sp)
                    }
                }
                // 安全提示
                Text(
                    "兑换码由野径官方发放(活动、客服补偿)。任何渠道售卖的兑换码都不是官方发放的,请勿购买。",
                    color = AppColors.sub,
                    fontSize = 11.sp,
                )
            }
        },
        confirmButton = {
            if (needLogin) {
                // This button calls onLogin only and does not call onDismiss itself.
                TextButton(onClick = onLogin) { Text("去登录", fontWeight = FontWeight.Bold) }
            } else {
                TextButton(
                    enabled = canSubmit,
                    onClick = { submit() },
                ) {
                    // While busy the spinner replaces the label, and the button is already
                    // disabled then because canSubmit is false.
                    if (busy) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    } else Text("兑换", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("取消") }
        },
    )
}
