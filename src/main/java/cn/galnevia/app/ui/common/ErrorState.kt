package cn.galnevia.app.ui.common

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.ui.theme.AppColors

/**
 * 加载失败页：按 [ApiFailure.kind] 配插画与操作——未登录 / 登录过期去登录，
 * 账号被暂停去账号状态申诉，其余重试（[onRetry]）。
 *
 * [retryable]（[retryEnabled] 同义）为 false 时操作按钮不可点；[isOnline] 为 false 或
 * [showNetworkSettings] 时，网络类失败多给一个「网络设置」入口；[nightShell] 用于深色底。
 */
@Composable
fun ErrorState(
    failure: ApiFailure,
    retryable: Boolean = true,
    retryEnabled: Boolean = retryable,
    isOnline: Boolean = true,
    showNetworkSettings: Boolean = false,
    nightShell: Boolean = false,
    onRetry: () -> Unit,
) {
    val context = LocalContext.current
    val kind = failure.kind
    val art = when (kind) {
        ErrorKind.NETWORK -> WtEmptyArt.NETWORK
        ErrorKind.NEVER_LOGGED_IN, ErrorKind.LOGIN_EXPIRED -> WtEmptyArt.MESSAGE
        else -> WtEmptyArt.SEARCH
    }
    val action: () -> Unit = when (kind) {
        ErrorKind.NEVER_LOGGED_IN, ErrorKind.LOGIN_EXPIRED -> SessionExpiry::requestLogin
        ErrorKind.SUSPENDED -> SessionGate::requestAccountStatus
        else -> onRetry
    }
    Box(
        Modifier.fillMaxSize().then(if (nightShell) Modifier.background(AppColors.VoiceScrimSolid) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            EmptyStateContent(art, failure.message, modifier = Modifier.widthIn(max = 320.dp))
            Button(
                onClick = action,
                enabled = retryEnabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand, contentColor = Color.White),
            ) { 空状态Error行动(kind) }
            if (kind == ErrorKind.NETWORK && (showNetworkSettings || !isOnline)) {
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }) { Text("网络设置", color = if (nightShell) AppColors.onScrim else AppColors.sub, textAlign = TextAlign.Center) }
            }
        }
    }
}

/** 只有一句失败文案的写法：按其他失败处理，操作为重试。 */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) =
    ErrorState(ApiFailure(null, message, emptyMap(), kind = ErrorKind.OTHER), onRetry = onRetry)
