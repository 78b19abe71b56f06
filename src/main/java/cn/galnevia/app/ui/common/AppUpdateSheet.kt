package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cn.galnevia.app.data.AppUpdatePolicy
import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.ui.theme.AppColors

/**
 * 应用内更新弹窗，按 [AppUpdater.phase] 显示：新版提示（更新内容、安装包大小）→ 下载进度 →
 * 安装 / 失败重试。强制更新时不能关掉。
 */
@Composable
fun AppUpdateSheet() {
    val context = LocalContext.current
    val phase = AppUpdater.phase
    val latest = when (phase) {
        is AppUpdater.Phase.Offer -> phase.latest
        is AppUpdater.Phase.Downloading -> phase.latest
        is AppUpdater.Phase.Ready -> phase.latest
        is AppUpdater.Phase.Failed -> phase.latest
        AppUpdater.Phase.Idle -> return
    }
    // Past the offer, the update stays forced while this build is below the minimum version.
    val forced = (phase as? AppUpdater.Phase.Offer)?.forced ?: RemoteConfig.mustUpdate
    AlertDialog(
        onDismissRequest = { if (phase is AppUpdater.Phase.Offer) AppUpdater.snooze(context) else if (phase !is AppUpdater.Phase.Downloading) AppUpdater.dismiss() },
        properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced),
        title = { Text("发现新版本 ${latest.versionName}", color = AppColors.ink, style = WtType.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                latest.notes.forEach { Text("· $it", color = AppColors.ink, style = WtType.sub) }
                when (phase) {
                    is AppUpdater.Phase.Downloading -> {
                        LinearProgressIndicator(
                            progress = { if (phase.total > 0) (phase.done.toFloat() / phase.total).coerceIn(0f, 1f) else 0f },
                            modifier = Modifier.fillMaxWidth(), color = AppColors.brand, trackColor = AppColors.line,
                        )
                        Text(phase.line, color = AppColors.sub, style = WtType.caption)
                    }
                    is AppUpdater.Phase.Ready -> Text("下载完成,点安装完成更新", color = AppColors.sub, style = WtType.caption)
                    is AppUpdater.Phase.Failed -> Text(phase.message, color = AppColors.danger, style = WtType.caption)
                    else -> Text(AppUpdatePolicy.sizeLine(latest.sizeBytes), color = AppColors.sub, style = WtType.caption)
                }
            }
        },
        confirmButton = {
            when (phase) {
                is AppUpdater.Phase.Offer -> TextButton(onClick = { AppUpdater.download(context) }) { Text("立即更新", color = AppColors.brand) }
                is AppUpdater.Phase.Failed -> TextButton(onClick = { AppUpdater.download(context) }) { Text("重试", color = AppColors.brand) }
                is AppUpdater.Phase.Ready -> TextButton(onClick = { context.findActivity()?.let(AppUpdater::install) }) { Text("安装", color = AppColors.brand) }
                else -> {}
            }
        },
        dismissButton = {
            when {
                phase is AppUpdater.Phase.Offer && !forced -> TextButton(onClick = { AppUpdater.snooze(context) }) { Text("稍后", color = AppColors.sub) }
                phase is AppUpdater.Phase.Downloading && !forced -> TextButton(onClick = AppUpdater::dismiss) { Text("取消", color = AppColors.sub) }
                phase is AppUpdater.Phase.Failed && !forced -> TextButton(onClick = AppUpdater::dismiss) { Text("关闭", color = AppColors.sub) }
            }
        },
        containerColor = AppColors.card,
    )
}

/** 首页的更新提示宿主：[busy]（骑行、录制、账号页打开等）时先不弹，空闲后再弹。 */
@Composable
fun AppUpdateHost(busy: Boolean) {
    if (busy) return
    AppUpdateSheet()
}
