package cn.galnevia.app.ui.common

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.ui.theme.AppColors

/**
 * 后台运行引导的状态：[open] 直接打开引导；[gate] 在需要时（未看过且未设置）先引导，
 * 引导关掉后再继续原操作，否则立刻继续。
 */
class BackgroundRunGuideState internal constructor(private val context: Context) {
    var showing by mutableStateOf(false)
        private set
    private var then: (() -> Unit)? = null

    fun open() { then = null; showing = true }

    fun gate(next: () -> Unit) {
        if (BackgroundRunGuide.shouldAutoPrompt(context)) { then = next; showing = true } else next()
    }

    /** 关掉引导，并继续被拦下的操作（若有）。 */
    internal fun close() {
        showing = false
        BackgroundRunGuide.markSeen(context)
        val next = then
        then = null
        next?.invoke()
    }
}

@Composable
fun rememberBackgroundRunGuide(): BackgroundRunGuideState {
    val context = LocalContext.current
    return remember(context) { BackgroundRunGuideState(context) }
}

/** 后台运行引导弹窗：「去设置」跳到系统 / 厂商的后台管理页。 */
@Composable
fun BackgroundRunGuideHost(state: BackgroundRunGuideState) {
    if (!state.showing) return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = state::close,
        title = { Text("允许野径在后台运行", color = AppColors.ink, style = WtType.title) },
        text = {
            Text(
                "导航、记录轨迹和约伴时,手机锁屏或切到别的 App 后野径仍需继续定位。请在系统设置里允许野径后台运行 / 自启动,并关闭电池优化。",
                color = AppColors.sub, style = WtType.sub,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                context.findActivity()?.let { BackgroundRunGuide.openSettings(it) }
                state.close()
            }) { Text("去设置", color = AppColors.brand) }
        },
        dismissButton = { TextButton(onClick = state::close) { Text("以后再说", color = AppColors.sub) } },
        containerColor = AppColors.card,
    )
}
