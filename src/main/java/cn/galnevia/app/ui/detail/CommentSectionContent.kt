/*
 * Builds the comment area of a route detail screen: a text field with a send button, an optional
 * error line, and one row per comment. All mutable data lives in MutableState holders passed in by
 * the caller, so this class only reads and writes them and keeps no state of its own. Sending
 * trims the text, does nothing when it is blank, calls onNeedLogin when logged out, and otherwise
 * launches postComment in the supplied scope with the same holders. Each comment row gets a like
 * action plus report, report-user and block actions that are only present when the author allows
 * them.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.blockableAuthor
import cn.galnevia.app.ui.common.isOwnContent
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every holder, so edits made here, such as clearing commentError, show up
 * wherever else those holders are read.
 */
internal class CommentSectionContent(
    private val commentText: MutableState<String>,
    private val onNeedLogin: () -> Unit,
    private val posting: MutableState<Boolean>,
    private val commentError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val detail: RouteDetail,
    private val comments: MutableState<List<Comment>>,
    private val reportingComment: MutableState<Comment?>,
    private val loginGuide: MutableState<String?>,
    private val reportingUser: MutableState<String?>,
    private val checkins: MutableState<List<Checkin>>,
    private val context: Context
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = commentText.value,
                // 评论最多保留 300 个字符
                onValueChange = remember(commentText) {
                    { commentText.value = it.take(300) }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("说点什么…") },
                singleLine = false,
                maxLines = 3
            )
            val onClick = remember(commentText, onNeedLogin, posting, commentError, scope, detail, comments) {
                {
                    // Posting and the blank check use trimmed text, so "  hi " is sent as "hi" and
                    // "   " sends nothing.
                    val t = commentText.value.trim()
                    if (t.isNotEmpty()) {
                        val isLoggedIn = ProfileStore.isLoggedIn()
                        if (!isLoggedIn) {
                            onNeedLogin()
                        } else {
                            // Setting posting first disables the send button below, so a second
                            // tap cannot start a duplicate post; this class never sets it back to
                            // false.
                            posting.value = true
                            commentError.value = null
                            scope.launch { postComment(onNeedLogin, detail, t, comments, commentText, commentError, posting) }
                        }
                    }
                    // Ends the lambda with Unit so its type is () -> Unit.
                    Unit
                }
            }
            // Uses the same blank check as the click handler and also stays disabled while a post
            // is running.
            IconButton(
                onClick = onClick,
                enabled = !posting.value && commentText.value.trim().isNotEmpty(),
                content = { Text("发送") }
            )
        }
        commentError.value?.let { error ->
            Text(error, color = AppColors.danger, fontSize = 12.sp)
        }
        if (comments.value.isEmpty()) {
            Text("还没有评论,来说两句", color = AppColors.sub, fontSize = 12.sp)
        } else {
            comments.value.forEach { comment ->
                val openDetail = remember(scope, comment, comments) {
                    {
                        scope.launch { likeComment(comment, comments) }
                        // Without this Unit the lambda would return the Job from launch instead of
                        // Unit.
                        Unit
                    }
                }
                // For the user's own comment the report action is null, so CommentRow gets no
                // report option.
                val report = if (isOwnContent(comment.userId)) {
                    null
                } else {
                    remember(reportingComment, comment, loginGuide) {
                        {
                            // Login is checked when the user taps, not when the lambda is built.
                            if (ProfileStore.isLoggedIn()) {
                                reportingComment.value = comment
                            } else {
                                loginGuide.value = "举报和拉黑需要登录后提交:一是便于我们核实处理,二是同一个人对同一内容只计一次举报,避免被恶意刷量。"
                            }
                        }
                    }
                }
                // A null targetId turns off both the report-user and the block actions for this
                // comment.
                val targetId = blockableAuthor(comment.userId)
                val onReportUser = if (targetId == null) {
                    null
                } else {
                    remember(loginGuide, reportingUser, targetId) { { reportUser(loginGuide, reportingUser, targetId) } }
                }
                val blockUser = if (targetId == null) {
                    null
                } else {
                    // The comment is a key because the lambda captures comment.userNick.
                    remember(scope, loginGuide, detail, context, comments, checkins, targetId, comment) {
                        {
                            blockAuthor(scope, loginGuide, detail, context, comments, checkins, targetId, comment.userNick)
                        }
                    }
                }
                CommentRow(comment, openDetail, report, onReportUser, blockUser)
            }
        }
    }
}
