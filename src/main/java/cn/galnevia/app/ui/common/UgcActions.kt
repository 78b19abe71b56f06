/*
 * Shared pieces for reporting, blocking and deleting user content. Two guards compare a user id
 * with the current account to decide whether an entry point may be offered. submitUserReport turns
 * the report API call into a null-or-message result. UserReportDialog uses that result after an
 * optional block request. The triggers are the long-press modifier and UgcMoreMenu, which shows
 * one item for each non-null callback while its caller owns the expanded flag.
 */
package cn.galnevia.app.ui.common

import android.widget.Toast

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// region 常量
/** 举报成功提示 */
internal const val UGC_REPORT_SENT = "已收到举报,感谢反馈"
/** 举报失败提示 */
internal const val UGC_REPORT_FAILED = "举报失败,请稍后再试"
/**
 * Menu labels shared by callers. The user and block labels are also used directly inside
 * UgcMoreMenu.
 */
internal const val UGC_REPORT_CHECKIN = "举报该打卡"
internal const val UGC_REPORT_COMMENT = "举报该评论"
internal const val UGC_REPORT_USER = "举报此用户"
internal const val UGC_BLOCK_LABEL = "拉黑该用户"
// endregion

// region 拉黑 / 举报 共享 guard + submit 工具
/** 本人内容不给拉黑或举报入口;id 为空也不给。 */
internal fun blockableAuthor(userId: String?, me: String? = ProfileStore.accountId): String? {
    val uid = userId
    if (uid.isNullOrBlank()) return null
    // When the current account is null or blank, any non-blank id passes. For example, userId "a"
    // with me "a" gives null, while userId "a" with me null gives "a".
    if (me != null && me.isNotBlank() && uid == me) return null
    return uid
}

/** userId 与当前账号一致(两者均非空)时视为本人发的内容。 */
internal fun isOwnContent(userId: String?, me: String? = ProfileStore.accountId): Boolean {
    val uid = userId
    if (uid.isNullOrBlank()) return false
    // This matches blockableAuthor: for a non-blank userId, this returns true exactly when
    // blockableAuthor returns null.
    if (me != null && me.isNotBlank() && uid == me) return true
    return false
}

/**
 * 提交一次举报,返回 null = 成功(toast 由调用方出),非 null = 失败文案。
 * CancellationException 透传(不吞掉)。
 */
internal suspend fun submitUserReport(userId: String, reason: String): String? {
    return try {
        // The current nickname is read when the call is made and sent with the reason.
        Api.service.reportUser(userId, ReportBody(reason = reason, nickname = ProfileStore.nickname))
        null
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates. Otherwise the generic catch
        // below would turn it into a failure message.
        throw e
    } catch (e: Exception) {
        // The failure text comes from apiErrMsg, with UGC_REPORT_FAILED passed as its fallback.
        apiErrMsg(e, UGC_REPORT_FAILED)
    }
}
// endregion

// region 触屏长按菜单触发器 + 用户级举报/拉黑弹窗
/** 长按触发操作菜单的 modifier */
internal fun Modifier.ugcLongPress(onLongPress: () -> Unit): Modifier =
    this.combinedClickable(
        onClick = {},
        onLongClick = onLongPress,
        onLongClickLabel = "更多操作",
    )

/**
 * 用户级举报（举报此用户）共用弹窗。
 * 选定理由后先关弹窗,再在 scope 中提交;`blockUser=true` 时同时拉黑该用户。
 */
@Composable
internal fun UserReportDialog(
    userId: String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    blockUser: Boolean = false,
) {
    // The context is captured during composition because the toasts are shown later from the
    // launched coroutine, after the dialog has already been dismissed.
    val context = LocalContext.current
    ReportReasonDialog(
        title = "举报此用户",
        onDismiss = onDismiss,
        onReason = { reason ->
            onDismiss()
            scope.launch {
                // 先拉黑,失败时提示,但不阻断举报
                if (blockUser) {
                    // A failed block only shows a toast, and execution continues to the report.
                    runCatching { Api.service.blockUser(BlockBody(userId)) }
                        .onFailure { Toast.makeText(context, "拉黑失败，请手动在设置中拉黑该用户", Toast.LENGTH_SHORT).show() }
                }
                // 再举报
                val msg = submitUserReport(userId, reason)
                // A null result means success, so the thanks text is shown. Otherwise the returned
                // failure text is shown.
                Toast.makeText(context, msg ?: UGC_REPORT_SENT, Toast.LENGTH_SHORT).show()
            }
        },
    )
}
// endregion

// region 更多操作菜单
/**
 * 更多操作菜单:点击图标按钮展开。
 * 传入 null 的菜单项不显示;全部为 null 时不渲染任何内容。
 */
@Composable
internal fun UgcMoreMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    reportLabel: String,
    onReport: (() -> Unit)?,
    onReportUser: (() -> Unit)? = null,
    onBlock: (() -> Unit)?,
    onDelete: (() -> Unit)? = null,
) {
    // With no actions at all, not even the icon button is composed, so callers can pass all nulls
    // for content that has no actions.
    if (onReport == null && onReportUser == null && onBlock == null && onDelete == null) return
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { onExpandedChange(true) }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Outlined.MoreVert, contentDescription = "更多操作",
                modifier = Modifier.size(18.dp))
        }
        // Visibility is driven only by the caller's expanded flag. Tapping outside the menu asks
        // the caller to set it to false.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // Each item closes the menu before running its callback. The items appear in a fixed
            // order: content report, user report, block, delete.
            if (onReport != null) {
                DropdownMenuItem(
                    text = { Text(reportLabel) },
                    onClick = { onExpandedChange(false); onReport() },
                )
            }
            if (onReportUser != null) {
                DropdownMenuItem(
                    text = { Text(UGC_REPORT_USER) },
                    onClick = { onExpandedChange(false); onReportUser() },
                )
            }
            if (onBlock != null) {
                DropdownMenuItem(
                    text = { Text(UGC_BLOCK_LABEL) },
                    onClick = { onExpandedChange(false); onBlock() },
                )
            }
            if (onDelete != null) {
                DropdownMenuItem(
                    text = { Text("删除") },
                    onClick = { onExpandedChange(false); onDelete() },
                )
            }
        }
    }
}
// endregion
