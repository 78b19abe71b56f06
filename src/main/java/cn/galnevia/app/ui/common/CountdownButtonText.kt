package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** 按钮文字：冷却倒计时优先，其次"发送中"，空闲显示"获取验证码"。 */
internal fun countdownButtonText(countdown: MutableIntState, sending: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(
        text = if (countdown.intValue > 0) "${countdown.intValue}s"
               else if (sending.value) "发送中"
               else "获取验证码",
        fontSize = 13.sp,
    )
}
