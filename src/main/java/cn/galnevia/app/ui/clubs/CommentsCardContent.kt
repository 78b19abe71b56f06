/*
 * Renders a club comment card with a count header, an input row, an empty-state line and one
 * ClubCommentRow per comment. The input is bound to the caller-owned commentText state. Each
 * keystroke writes into that state, so onSend reads the text from there. The send button's enabled
 * flag is recomputed from the text on each recomposition. Delete, report, report-user and block
 * callbacks are passed unchanged to every row.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubCommentRules
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.theme.AppColors

internal class CommentsCardContent(
    private val comments: List<Comment>,
    private val loaded: Boolean,
    private val canDelete: Boolean,
    private val onDelete: (Comment) -> Unit,
    private val onReport: (Comment) -> Unit,
    private val onReportUser: (String) -> Unit,
    private val onBlock: (Comment, String) -> Unit,
    private val commentText: MutableState<String>,
    private val posting: Boolean,
    private val onSend: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The count comes from the size of the list passed in, not from any separate total.
            Text(
                ClubCopy.comments(comments.size),
                color = AppColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = commentText.value,
                    onValueChange = { commentText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("说点什么…") },
                    maxLines = 3,
                )
                // Blank text never enables sending; onSend checks it again.
                val count = ClubCommentRules.count(commentText.value)
                // The limit checked here is the fixed ClubCommentRules.FALLBACK_MAX, and a post in
                // progress also disables the button.
                IconButton(onClick = onSend, enabled = ClubCommentRules.canSend(count, ClubCommentRules.FALLBACK_MAX, posting)) { Text("发送") }
            }
            // Requiring loaded keeps the empty message hidden while comments are still loading, so
            // an unloaded empty list shows nothing below the input.
            if (loaded && comments.isEmpty()) Text("还没有留言", color = AppColors.sub, fontSize = 13.sp)
            comments.forEach { c ->
                ClubCommentRow(c, canDelete, onDelete, onReport, onReportUser, onBlock)
            }
        }
    }
}
