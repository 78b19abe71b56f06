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
private fun RedeemDialog(onDismiss: () -> Unit, onLogin: () -> Unit) {
    var raw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    var needLogin by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Submission needs exactly 12 characters after normalization, however the user typed
    // separators or spacing.
    val code = normalizeRedeemCode(raw)
    // A non-null success locks both input and submit, so a redeemed code cannot be sent twice
    // while the dialog closes.
    val canSubmit = !busy && success == null && code.length == 12

    fun submit() {
        // Guards against a second tap before recomposition disables the button.
        if (!canSubmit) return
        busy = true
        error = null
        scope.launch {
            runCatching { AppServices.auth.redeemCode(code) }
                .onSuccess {
                    // busy is cleared before the delay so the success row replaces the spinner
                    // during the 1200 ms pause.
                    success = it.message
                    busy = false
                    // 给一点点时间让用户看到提示
                    kotlinx.coroutines.delay(1200)
                    onDismiss()
                }
                .onFailure {
                    busy = false
                    // An expired session swaps the confirm button for the login action until the
                    // user edits the input.
                    if (it is AuthxError.Unauthorized) {
                        needLogin = true
                        error = "登录已过期,请重新登录后再兑换"
                    } else {
                        // Falls back to a generic message when the exception carries none.
                        error = it.message ?: "兑换失败,请稍后再试"
                    }
                }
        }
    }

    // While a request is running, the dialog cannot be dismissed from outside or by the cancel
    // button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("兑换会员", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = raw,
                    onValueChange = {
                        if (!busy && success == null) {
                            // Input is uppercased here as well as by the keyboard option, since
                            // pasted text bypasses the keyboard.
                            raw = it.uppercase()
                            // Any edit clears the previous failure and restores the redeem button.
                            error = null
                            needLogin = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("XXXX-XXXX-XXXX") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                // The formatted preview appears only once normalization leaves at least one
                // character.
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
                success?.let {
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
                TextButton(onClick = onLogin) { Text("去登录", fontWeight = FontWeight.Bold) }
            } else {
                TextButton(
                    enabled = canSubmit,
                    onClick = { submit() },
                ) {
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
