/*
 * Renders two screenshot fixtures. ErrorStateHarness shows a caption naming the kind above an
 * ErrorState built from failureOfKind and a sample message for that kind. ButtonLabelHarness shows
 * two buttons with identical styling for each of three labels, one with a plain Text and one with
 * ButtonLabelFit. Neither fixture keeps state, and every click or retry handler does nothing.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/**
 * ErrorState 夹具 —— 按给定 [ErrorKind] 配上示例文案渲染 ErrorState，便于截图对比。
 */
@Composable
fun ErrorStateHarness(kind: ErrorKind) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption includes kind.name, so each screenshot shows which enum constant produced
        // it.
        Text(
            text = "夹具 · ErrorState · ${kind.name}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = AppColors.sub,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The failure is built again on every recomposition because it is not remembered.
        val failure = failureOfKind(kind, sampleMessage(kind))
        // onRetry is an empty lambda because the fixture only needs the rendered output.
        ErrorState(
            failure,
            true,
            onRetry = {},
        )
    }
}

/**
 * The when has no else branch, so adding an ErrorKind constant fails compilation until the
 * constant gets a message here.
 */
private fun sampleMessage(kind: ErrorKind): String = when (kind) {
    ErrorKind.NETWORK           -> "网络不给力,请检查网络后重试"
    ErrorKind.REFUSED           -> "路线不存在或已被删除"
    ErrorKind.SUSPENDED         -> "你的账号已被暂停使用。如有疑问可在「我的 › 个人信息 › 账号状态」提交申诉。"
    ErrorKind.OTHER             -> "服务器开小差了,稍后再试"
    // Both login states share one message, so LOGIN_EXPIRED and NEVER_LOGGED_IN render identical
    // text.
    ErrorKind.NEVER_LOGGED_IN,
    ErrorKind.LOGIN_EXPIRED     -> "请先登录"
}

/**
 * 按钮文案夹具 —— 每条文案各渲染一个普通 [Text] 按钮和一个 [ButtonLabelFit] 按钮，供截图对比。
 */
@Composable
fun ButtonLabelHarness() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The three labels differ in length, and each produces two buttons, so the column holds
        // six buttons 24 dp apart.
        for (label in listOf("开始记录", "分享骑行成绩", "微信好友")) {
            // 普通 Text
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = wtCardShape,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand, contentColor = Color.White),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
            ) {
                Text(text = label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // 自适应文案
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = wtCardShape,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand, contentColor = Color.White),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
            ) {
                // Shape, colors, zero elevation and minimum height match the button above, so any
                // visual difference comes from ButtonLabelFit.
                ButtonLabelFit(label)
            }
        }
    }
}
