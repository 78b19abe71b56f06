/*
 * Builds the body of a bottom sheet that offers reporting a route, reporting its author, blocking
 * that author, or cancelling, all for a single route. Every row first sets govTarget to null, the
 * state holding the route this sheet is about. The report rows then pass their target to
 * reportTarget or reportingUser, but only when the user is logged in. Blocking runs in the
 * supplied coroutine scope, calls the API, shows a toast, and reloads the view model only if the
 * call succeeds.
 */
package cn.galnevia.app.ui.discover

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.common.blockableAuthor
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 路线治理操作表的内容(举报路线 / 举报用户 / 拉黑作者),由 `ModalBottomSheet` 承载。 */
internal class DiscoverBottomSheetContent(
    private val target: RouteSummary,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val vm: DiscoverViewModel,
    private val govTarget: MutableState<RouteSummary?>,
    private val reportTarget: MutableState<RouteSummary?>,
    private val reportingUser: MutableState<String?>,
) {
    /**
     * The invoke operator lets a caller render an instance as if it were a composable function,
     * for example content().
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(bottom = 24.dp)) {
            Text(
                target.title, color = AppColors.ink, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            Text("对这条路线做什么?", color = AppColors.sub, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 4.dp))
            // The remember key is target and ctx, so the click lambda is rebuilt only when the
            // route or context changes. The login check happens when the row is tapped, not during
            // composition.
            val onReport = remember(target, ctx) { {
                govTarget.value = null
                if (ProfileStore.isLoggedIn()) reportTarget.value = target
                else Toast.makeText(ctx, "请先登录后举报", Toast.LENGTH_SHORT).show()
            } }
            GovRow(Icons.Filled.OutlinedFlag, "举报该路线", "内容违规、与描述不符、危险路线…",
                AppColors.danger, onReport)
            // When blockableAuthor returns null, both author rows are skipped, which leaves only
            // report-route and cancel.
            val uid = blockableAuthor(target.authorUserId)
            if (uid != null) {
                val onReportUser = remember(uid, ctx) { {
                    govTarget.value = null
                    if (ProfileStore.isLoggedIn()) reportingUser.value = uid
                    else Toast.makeText(ctx, "请先登录后举报", Toast.LENGTH_SHORT).show()
                } }
                GovRow(Icons.Filled.OutlinedFlag, "举报此用户", null,
                    AppColors.danger, onReportUser)
                // The explicit () -> Unit type stops the lambda from being inferred as returning
                // the Job that scope.launch produces.
                val onBlock = remember<() -> Unit>(scope, ctx, uid, target, vm) { {
                    govTarget.value = null
                    // The sheet state has already been cleared by this point, so the toast appears
                    // after the sheet closes.
                    scope.launch {
                        if (!ProfileStore.isLoggedIn()) {
                            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        // runCatching turns any thrown exception into false. Success only means
                        // blockUser returned without throwing; its result is never inspected.
                        val ok = runCatching { Api.service.blockUser(BlockBody(uid)); true }.getOrDefault(false)
                        val hint = if (ok) "已拉黑「${target.authorName ?: "该用户"}」" else "操作失败,请稍后再试"
                        Toast.makeText(ctx, hint, Toast.LENGTH_SHORT).show()
                        // On failure the list is left as it was.
                        if (ok) vm.load()
                    }
                } }
                GovRow(Icons.Filled.Block, "拉黑作者", "他的路线与评论对你不再显示",
                    AppColors.danger, onBlock)
            }
            // There is no key because the lambda only touches govTarget, which is fixed for this
            // instance.
            val onCancel = remember { { govTarget.value = null } }
            GovRow(Icons.Filled.Close, "取消", null, AppColors.sub, onCancel)
        }
    }
}
