/*
 * Shows the surface pre-check status as one inline row chosen from a SurfaceCheckState. Idle and
 * Checking both get a small brand-coloured spinner with loading text. Failed and NeedLogin go
 * through the private StatusRow, which pairs a message with an outlined action button. The caller
 * owns the state and the retry and login callbacks, and this code only wires those callbacks to
 * the buttons.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 路面预检的内联状态行。各态对应 [SurfaceCheckState]：
 *  - [SurfaceCheckState.Idle] / [SurfaceCheckState.Checking]：小 spinner + 「正在检查路面…」
 *  - [SurfaceCheckState.Failed]：一行文字 + 「重试」次级按钮（[onRetry]）
 *  - [SurfaceCheckState.NeedLogin]：一行 + 「登录」次级按钮（[onLogin]）
 *
 * @param state 当前路面预检态
 * @param onRetry Failed 时的「重试」回调
 * @param onLogin NeedLogin 时的「登录」回调
 */
@Composable
fun SurfaceCheckRow(
    state: SurfaceCheckState,
    onRetry: () -> Unit,
    onLogin: () -> Unit,
) {
    // The when covers every subtype of the sealed interface, so adding a new state means adding a
    // branch here.
    when (state) {
        // Idle is drawn the same as Checking, so the row shows progress even before the check has
        // started.
        SurfaceCheckState.Idle, SurfaceCheckState.Checking -> {
            // 加载中：小 spinner + 提示文字
            Row(
                Modifier.heightIn(min = 32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 16dp spinner with a 2dp stroke fits inside the row's 32dp minimum height.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = AppColors.brand,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    "正在检查路面…",
                    color = AppColors.sub,
                    fontSize = 15.sp,
                )
            }
        }
        is SurfaceCheckState.Failed -> {
            // 一行文字 + 重试次级按钮
            StatusRow(state.text, "重试", onRetry)
        }
        // NeedLogin carries no text of its own, so its message is fixed here.
        SurfaceCheckState.NeedLogin -> {
            StatusRow("登录后检查路面", "登录", onLogin)
        }
    }
}

/** 一行「状态文字 + 次级按钮」，按钮为 OutlinedButton。 */
@Composable
private fun StatusRow(
    text: String,
    action: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width left over, which keeps the button at its
        // natural size at the end of the row.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = AppColors.ink,
            fontSize = 15.sp,
        )
        Spacer(Modifier.size(6.dp))
        // The button's 36dp minimum is taller than the row's 32dp minimum, so this row is at least
        // 36dp high; zero vertical padding keeps it compact.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 36.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
        ) {
            Text(action, fontSize = 14.sp, color = AppColors.brand)
        }
    }
}
