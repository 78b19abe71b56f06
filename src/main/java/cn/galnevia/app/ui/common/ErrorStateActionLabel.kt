/*
 * Chooses the action text for an error kind. Both login kinds share "去登录", SUSPENDED gets "申诉",
 * and every other kind falls back to "重试".
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.空状态Error行动(kind: ErrorKind) {
    val label = when (kind) {
        ErrorKind.NEVER_LOGGED_IN -> "去登录"
        ErrorKind.LOGIN_EXPIRED -> "去登录"
        ErrorKind.SUSPENDED -> "申诉"
        else -> "重试"
    }
    Text(label)
}
