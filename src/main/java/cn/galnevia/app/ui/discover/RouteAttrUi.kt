/*
 * Holds two small composables: a muted one-line text that draws nothing for null, and a confirm
 * dialog whose buttons only forward to the caller's callbacks.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 线路属性的小字提示行;line 为 null 时不渲染任何内容。
 */
@Composable
fun RouteAttrLine(line: String?) {
    // Returning early emits no Text at all, so no empty row takes up space.
    if (line == null) return
    Text(line, color = AppColors.sub, fontSize = 13.sp)
}

/** 路面标注的确认弹框。 */
@Composable
fun MarkOffroadConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss handles both the outside-tap dismiss and the cancel button; the dialog never hides
    // itself, so the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("确认") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("标一下这条路的路面") },
        text = {
            Text(
                "越野 = 砂石 / 土路 / 搓板 / 隧道 / 无铺装等非铺装情况;其他一律算铺装(沥青)。" +
                    "弯道数据由系统自动计算(误差在可接受范围内)。标准不绝对,供用户参考。"
            )
        }
    )
}
